package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media

/**
 * What a media picker has picked: one [Item] slot per target media index, and how many slots are
 * filled. Saved as JSON by [MediaPickerViewModel].
 */
data class MediaPickerState(
    val items: List<Item> = emptyList(),
    val selectedCount: Int = 0
) {
    /**
     * The slot for target media [index]: the [media] filling it, picked in the picker with [key]
     * at [position]; all null while empty.
     */
    data class Item(
        val index: Int,
        val media: Media? = null,
        val key: String? = null,
        val position: Int? = null
    )
}

/** What a media picker tells [MediaPickerViewModel]. */
sealed class MediaPickerEvent {
    /** [media] at [position] of the picker with [key] was picked (picked again: unpicked). */
    data class Select(val key: String, val position: Int, val media: Media) : MediaPickerEvent()

    /** Every slot picked by the picker with [key] is emptied. */
    data class Deselect(val key: String) : MediaPickerEvent()

    /** Picking is finished; the result is sent. */
    object Done : MediaPickerEvent()
}

/** What [MediaPickerViewModel] tells the screen once. */
sealed class MediaPickerEffect {
    /** The picked media per target index, in slot order; null for a slot left empty. */
    data class Result(val media: List<Pair<Int, Media?>>) : MediaPickerEffect()
}
