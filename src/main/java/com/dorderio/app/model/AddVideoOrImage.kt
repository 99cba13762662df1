package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

/**
 * Inserts [part] at [position] when that index is valid, otherwise appends it, then reports the outcome to [callback] via [uiThread]
 */
internal suspend fun VideoProject.addVideoOrImage(ctx: AsyncContext<out Context>, part: VideoPart?, e: Throwable?, position: Int, originalSegments: List<VideoPart>, callback: (part: VideoPart?, error: Throwable?)->Unit) {
    if (part != null) {
        // An index equal to parts.size is valid and appends; negative or larger indexes fall back
        // to appending at the end.
        if (position >= 0 && parts.size >= position)
            parts.add(position, part)
        else
            parts.add(part)

        // Stored before the UI callback, so the success handler sees the updated part list.
        persist(addId = true)

        ctx.uiThread { addVideoOrImageSegment(originalSegments, part, callback) }
    } else {
        ctx.uiThread(AddVideoOrImageFailure(callback, e))
    }
}
