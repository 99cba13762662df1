/*
 * Loads a cached image file into an ImageView through loadFile, letting the caller adjust the
 * request with the placeholder flag set to true, using intoWithProgress when a progress reference
 * is given.
 */
package com.dorderio.app.utilities

import android.view.View
import android.widget.ImageView
import com.dorderio.core.util.intoWithProgress
import com.dorderio.core.util.loadFile
import com.squareup.picasso.RequestCreator
import java.io.File
import java.lang.ref.WeakReference

private fun reloadCachedImage(progressRef: WeakReference<View>?, cache: File, target: ImageView, modification: ((rc: RequestCreator, placeholder: Boolean) -> Unit)?) {
    if (progressRef != null) {
        // If that reference has been cleared, the call returns without loading anything.
        val progressView = progressRef.get() ?: return
        loadFile(cache).apply {
            modification?.invoke(this, true)
        }.intoWithProgress<ImageView>(target, progressView, target) { _, _ -> }
    } else {
        loadFile(cache).apply {
            modification?.invoke(this, true)
        }.into(target)
    }
}
