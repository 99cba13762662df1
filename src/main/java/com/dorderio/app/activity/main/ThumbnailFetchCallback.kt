/*
 * Saves a video's frame bitmap as a cached JPEG, points the video's thumbnail at that file, then
 * starts the video's upload on the main thread. The file is written on the IO dispatcher within
 * the activity's lifecycle scope, and the outcome handler then takes one of three paths. A null
 * bitmap or a write error removes replaceId from activeUploads and refreshes the editor actions,
 * while cancellation only removes the entry.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toUri
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

internal class ThumbnailFetchCallback(
    private val replaceId: String,
    private val video: Media,
    private val flow: MediaPickingFlow?
) : (DesignEditorActivity, Bitmap?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, bitmap: Bitmap?) {
        if (bitmap != null) {
            launchCatchingAll(
                activity.lifecycleScope, ioDispatcher,
                {
                    // The name is fixed, so each save overwrites the previous thumbnail file.
                    val file = File(activity.cacheDir, "video_thumb.jpg")
                    // Quality 100 is the highest JPEG quality setting.
                    FileOutputStream(file).useSuspending { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    video.thumbUrl = file.toUri().toString()
                },
                { ioThrowable ->
                    if (ioThrowable is CancellationException)
                        activity.activeUploads.remove(replaceId)
                    else {
                        // Results are handled back on the main thread before the activity's state
                        // is touched.
                        launchOnMain(activity.lifecycleScope) {
                            // A null throwable means the thumbnail was saved
                            if (ioThrowable == null)
                                // Without an explicit flow, the upload is treated as an editor
                                // video.
                                activity.uploadPhoto(flow ?: MediaPickingFlow.EDITOR_VIDEO, video)
                            else {
                                activity.activeUploads.remove(replaceId)
                                activity.onBackPressedHandled(false)
                                activity.updateEditorActions()
                            }
                        }
                    }
                }
            )
        } else {
            // No frame was produced, so the pending upload is abandoned.
            activity.activeUploads.remove(replaceId)
            activity.onBackPressedHandled(false)
            activity.updateEditorActions()
        }
    }
}
