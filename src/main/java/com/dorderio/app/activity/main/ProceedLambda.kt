/*
 * Turns a picked video into editor content: YouTube and library videos are placed directly, while
 * other media go to proceedWithVideo in a main-thread coroutine scoped to the activity lifecycle.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.base.ensureUiThread
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.parseUri

class ProceedLambda(
    private val video: Media,
    private val activity: DesignEditorActivity,
    private val event: Event,
    private val replacingYouTubeVideo: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Falls back from the parsed file path to url, then thumbUrl; null ends in a missing-file
        // toast.
        val path = video.fileUrl?.parseUri()?.path ?: video.url ?: video.thumbUrl
        // Extension match ignores case, so 'a.GIF' counts.
        val isGif = video.confirmedExtension == "gif" || (path?.endsWith(".gif", true) == true)

        if (video.type == Media.typeYouTubeVideo || video.type == Media.typeLibrary) {
            ensureUiThread()
            activity.setAppBarExpanded(null, true)

            activity.placeSelectedVideos(
                video,
                event.pickingFlow
            )
        } else {
            activity.lifecycleScope.launchOnMain {
                activity.proceedWithVideo(path, replacingYouTubeVideo, isGif, video)
            }
        }
    }
}
