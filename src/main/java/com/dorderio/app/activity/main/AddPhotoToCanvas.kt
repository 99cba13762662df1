/*
 * Adds a picked photo to the design canvas. Zero width or height is set to 200 before the size and
 * offset are fitted to the canvas. A non-uploadable photo is added by its thumbnail URL. Any other
 * photo is resized to a local file, read as base64 and added from that data. Between those steps
 * the call's transactionUid sits in the activity's activeUploads, which lets the failure handler
 * report whether that upload had been announced. All UI work goes through uiThread.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.cacheKey
import com.dorderio.app.utilities.readAsBase64
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.uiThread
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun AsyncContext<DesignEditorActivity>.addPhotoToCanvas(photo: Media, canvasSize: Size, scaleFactor: Float, activity: DesignEditorActivity, flow: MediaPickingFlow?) {
    // A fresh id for each call. It tags this add in activeUploads and is passed to addImage.
    val transactionUid = "BASE64_${UUID.randomUUID()}"
    try {
        // Photos without known dimensions get a default size
        if (photo.size.width == 0f)
            photo.size.width = 200f
        if (photo.size.height == 0f)
            photo.size.height = 200f

        // The activity is held weakly; if it is already gone, nothing is added or reported.
        if (weakRef.get() == null)
            return

        val (fittedSize, fittedOffset) = DesignEditorActivity.getFittedSizeAndOffset(photo.size, canvasSize, scaleFactor)

        Logger2.logVerbose("media.thumbUrl: ${photo.thumbUrl}")

        if (!photo.isUploadable()) {
            Logger2.logDebug("Editor: addPhotoToCanvas, !isUploadable")
            val joSource = JSONObject().put("url", photo.thumbUrl)

            // In print review the same thumbnail URL is also sent under "preload".
            if (activity.printReview)
                joSource.put("preload", photo.thumbUrl)

            uiThread {
                activity.addImage(joSource, photo, fittedSize, fittedOffset, activity, transactionUid, flow)
            }

            return
        }

        val currentActivity = weakRef.get()
            ?: return
        // The transient id is built from the photo's cache key, so the same photo yields the same
        // name.
        val uid = "transient${photo.cacheKey()}"
        val imgFile = EditorUploader.getRightlySizedImgFromAssetWithFilename(currentActivity, photo, EditorUploader.PhotoResizingLogic.Base64Thumb, uid)

        // No usable file means fallback, and no upload is registered, so a later failure would
        // report alerted as false.
        if (imgFile == null || !imgFile.exists()) {
            uiThread {
                it.addImageFallback()
            }

            return
        }

        // Remember the pending upload so a failure can be reported for it
        weakRef.get()?.activeUploads?.add(transactionUid)

        uiThread {
            it.addLocalPhoto()
        }

        val base64 = imgFile.readAsBase64()
        Logger2.logDebug("Editor: addPhotoToCanvas, base64")
        val base64Data = JSONObject().put("base_64", base64)

        uiThread {
            activity.addImage(base64Data, photo, fittedSize, fittedOffset, activity, transactionUid, flow)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger2.logException(Exception("add image failed", e))

        // True only if this transactionUid was still registered. For example, a failure while
        // reading base64 gives true, while a failure before registration gives false.
        val alerted = weakRef.get()?.activeUploads?.remove(transactionUid) == true

        uiThread { a ->
            a.reportAddImageFailure(alerted, e)
        }
    }
}
