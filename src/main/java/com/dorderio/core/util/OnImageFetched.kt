/*
 * Dismisses the progress dialog if it is still referenced, then hands the image to the callback;
 * on a permission error it first shows an alert offering to request storage permission.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import com.dorderio.core.R
import java.lang.ref.WeakReference

internal fun onImageFetched(
    activity: Activity,
    progressRef: WeakReference<Dialog?>,
    permissionError: Boolean,
    action: (ImageProvider.Companion.ImageMetadata?).() -> Unit,
    image: ImageProvider.Companion.ImageMetadata?
) {
    progressRef.get()?.dismissSafely()

    if (!permissionError)
        image.action()
    else {
        activity.alertCompat(R.string.image_requires_storage_permission) {
            positiveButton(android.R.string.ok) {
                // OK only requests permission; the callback is not run on this path.
                activity.requestPermissions(Permissions.STORAGE, requestCode = 0)
            }
            negativeButton(android.R.string.cancel) {
                image.action()
            }
        }?.show()
    }
}
