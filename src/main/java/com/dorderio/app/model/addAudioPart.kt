package com.dorderio.app.model

import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

internal suspend fun VideoProject.addAudioPart(c: AsyncContext<*>, part: VideoPart?, e: Throwable?, callback: (VideoPart?, Throwable?) -> Unit) {
    if (part != null) {
        // Audio goes at index 0, ahead of the existing parts, before the project is stored.
        parts.add(0, part)
        persist(addId = true)
        // The event is posted before the callback runs, both on the UI thread.
        c.uiThread {
            Event(
                "cmdAddVideoPart",
                obj = this@addAudioPart,
                info = part
            ).postDelayed(0L)

            callback(part, null)
        }
    } else
        c.uiThread {
            callback(null, e)
        }
}
