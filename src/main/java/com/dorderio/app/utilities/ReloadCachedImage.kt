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
        // Once the progress view has been collected, nothing is loaded.
        val progressView = progressRef.get() ?: return
        cache.loadFile().apply {
            // The modification always gets true as the placeholder flag here.
            modification?.invoke(this, true)
        }.intoWithProgress(target, progressView)
    } else {
        cache.loadFile().apply {
            modification?.invoke(this, true)
        }.into(target)
    }
}
