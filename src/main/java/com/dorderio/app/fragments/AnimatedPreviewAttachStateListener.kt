package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Stops the preview of a row as its view leaves the list, so only rows on screen keep playing.
 */
class AnimatedPreviewAttachStateListener<T>(private val preview: AnimatedPreview<T>) :
    RecyclerView.OnChildAttachStateChangeListener {

    override fun onChildViewAttachedToWindow(view: View) {}

    override fun onChildViewDetachedFromWindow(view: View) {
        @Suppress("UNCHECKED_CAST")
        val holder = preview.recyclerView.findContainingViewHolder(view) as? AnimatedPreview.ViewHolder<T> ?: return
        val item = preview.items.getOrNull(holder.validPosition ?: return) ?: return
        if (item in preview.pendingItems)
            holder.stopPlayback(item)
    }
}

/** The same listener, under the name the template sections use. */
typealias PreviewAttachListener<T> = AnimatedPreviewAttachStateListener<T>
