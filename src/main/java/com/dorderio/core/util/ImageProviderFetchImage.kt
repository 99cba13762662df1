/*
 * Turns a picker or camera result intent into image metadata, then reports the outcome on the UI
 * thread. Camera-style or empty results go through getProvided, and data or stream results go
 * through getExternal. A found image is media-scanned; a missing one is logged unless showFailure
 * is set. Results and errors are delivered only while the progress dialog is still showing.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.provider.MediaStore
import com.dorderio.core.util.ImageProvider.Companion.ImageMetadata
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

internal suspend fun ImageProvider.Companion.fetchImageBody(
    data: Intent?,
    progressRef: WeakReference<Dialog?>,
    action: ((ImageMetadata?) -> Unit),
    context: AsyncContext<Activity>
) {
    var showFailure = false
    var error: Throwable? = null
    try {
        val imageMetadata: ImageMetadata?

        val dataString = data?.dataString

        // This is treated as a camera result when there is no intent, the action is image capture,
        // the data string occurs in contentUri, or there is no data, no stream extra and no
        // action.
        if (data == null || data.action == MediaStore.ACTION_IMAGE_CAPTURE || dataString != null && contentUri.toString().contains(dataString) || data.data == null && !data.hasExtra(Intent.EXTRA_STREAM) && data.action == null) {
            // If the activity reference has been cleared, the whole function returns without
            // invoking any callback.
            imageMetadata = getProvided(context.weakRef.get() ?: return, data)
        } else if (data.data == null && !data.hasExtra(Intent.EXTRA_STREAM)) {
            // An intent with an action but no data and no stream extra yields no image.
            imageMetadata = null
        } else {
            imageMetadata = getExternal(getUriFromIntent(data)!!, context.weakRef.get() ?: return)
            // showFailure is true only when the external lookup returned null and the CAMERA
            // permission is held; it suppresses the log below and is passed on to onImageFetched.
            showFailure = imageMetadata == null && Logger2.hasPermission(context.weakRef.get() ?: return, Permissions.CAMERA)
        }

        if (imageMetadata != null)
            context.weakRef.get()?.scanMedia(imageMetadata.uri)
        else {
            if (!showFailure) {
                Logger2.log(Exception("Failed to create image from intent ${data?.let { intentToString(0, it) }}"))
            }
        }

        if (progressRef.get()?.isShowing == true)
            context.uiThread {
                onImageFetched(it, progressRef, showFailure, action, imageMetadata)
            }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of being logged and reported as
        // a fetch error.
        if (e is CancellationException)
            throw e
        // 6 is the error log level
        Logger2.log(6, e)
        error = e
    }

    if (error != null) {
        if (progressRef.get()?.isShowing == true)
            context.uiThread {
                onImageFetchCancelled(progressRef, action)
            }
    }
}
