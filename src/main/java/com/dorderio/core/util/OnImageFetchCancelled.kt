/*
 * Dismisses the progress dialog if it is still referenced, then runs the callback with a null
 * image as receiver.
 */
package com.dorderio.core.util

import android.app.Dialog
import java.lang.ref.WeakReference

internal fun onImageFetchCancelled(
    progressRef: WeakReference<Dialog?>,
    action: (ImageProvider.Companion.ImageMetadata?).() -> Unit
) {
    progressRef.get()?.dismissSafely()

    null.action()
}
