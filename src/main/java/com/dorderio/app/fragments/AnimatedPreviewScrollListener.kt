package com.dorderio.app.fragments

import androidx.recyclerview.widget.RecyclerView

/**
 * Starts the previews of the rows now in view once the list comes to rest.
 */
class AnimatedPreviewScrollListener<T>(private val preview: AnimatedPreview<T>) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE)
            preview.resumeAutoPlayback()
    }
}

/** The same listener, under the name the template sections use. */
typealias PreviewScrollListener<T> = AnimatedPreviewScrollListener<T>
