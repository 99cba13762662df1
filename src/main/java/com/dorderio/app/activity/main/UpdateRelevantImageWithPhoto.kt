/*
 * Fetches a base64-thumb-sized copy of the media's image and shows a transient photo. It then
 * deletes the file and passes its base64 to the editor on the UI thread. With no file, a
 * placeholder is shown instead. On an error, the failure is reported and the failure handler is
 * told whether the upload id was taken out of the active set.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.cacheKey
import com.dorderio.app.utilities.toBase64
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger
import com.dorderio.core.util.uiThread
import java.util.concurrent.CancellationException

internal suspend fun AsyncContext<DesignEditorActivity>.updateRelevantImageWithPhoto(
    media: Media,
    base64UploadId: String,
    flow: MediaPickingFlow,
    justLicensed: Boolean
) {
    try {
        // Stops quietly if the activity is already gone.
        val activity = weakRef.get() ?: return
        val justDownloadedFile = EditorUploader.getRightlySizedImgFromAssetWithFilename(
            activity,
            media,
            EditorUploader.PhotoResizingLogic.Base64Thumb,
            "transient${media.cacheKey()}"
        )

        if (justDownloadedFile != null && justDownloadedFile.exists()) {
            // The activity is read again because it may have been released during the download.
            weakRef.get()?.activeUploads?.add(base64UploadId)

            uiThread {
                it.showTransientPhoto()
            }

            // The file is only needed for its base64 content
            val base64 = justDownloadedFile.toBase64()!!
            justDownloadedFile.delete()

            uiThread {
                it.applyPhotoToEditor(flow, media, base64, justLicensed, base64UploadId)
            }
        } else {
            uiThread {
                it.showPhotoPlaceholder()
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a failure.
        throw e
    } catch (e: Throwable) {
        Logger.report(Exception("update image with photo failed", e))
        // True only if the activity still exists and held this upload id.
        val removed = weakRef.get()?.activeUploads?.remove(base64UploadId) == true

        uiThread {
            it.handlePhotoUpdateFailure(removed, e)
        }
    }
}
