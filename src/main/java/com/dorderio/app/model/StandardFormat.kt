package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.core.base.getTextResource

/**
 * A standard size of the creation config ("standard_sizes"): its format key [id], the server's
 * [name], the app's string for it ([nameResId], 0 when the app has none), its [size] in [unit].
 */
class StandardFormat(
    val id: String,
    val name: String,
    @StringRes val nameResId: Int,
    val size: Size,
    val unit: String,
    /** The size also stands among the custom formats. */
    val isUsingCustomFormat: Boolean,
    val stringId: String?
) {
    /** The app's name for the size; null when the app has no string for it. */
    val displayName: String? get() = nameResId.takeIf { it != 0 }?.let { getTextResource(it) }

    /** The name shown under the size: the server's name. */
    val label: String get() = name
}

/** A group of standard sizes of the creation config, e.g. "social" with its [formats]. */
class StandardFormatCategory(
    val id: String,
    val name: String,
    @StringRes val nameResId: Int,
    val formats: List<StandardFormat>
) {
    /** The title used when the app has no string for the group. */
    val fallbackName: String get() = name
}
