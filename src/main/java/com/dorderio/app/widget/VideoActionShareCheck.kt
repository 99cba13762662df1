/*
 * Returns true when the context is not a VideoActionHandler or has no brand kit context; in the
 * second case it first calls onBrandKitContextMissing.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

internal object VideoActionShareCheck : (VideoProject, Context) -> Boolean {
    override fun invoke(item: VideoProject, context: Context) =
        !((context as? VideoAction.VideoActionHandler)?.let {
            if (it.brandKitContext == null) {
                it.onBrandKitContextMissing()
                false
            } else
                true
        } ?: false)
}
