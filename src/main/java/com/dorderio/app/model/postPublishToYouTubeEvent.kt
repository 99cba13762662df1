/*
 * Posts a publish-to-YouTube event carrying the video, with no delay.
 */
package com.dorderio.app.model

import android.content.Context

suspend fun Context.postPublishToYouTubeEvent(video: Media) {
    Event(
        command = "cmdPublishToYouTube",
        media = video
    ).postDelayed(0L)
}
