/*
 * Returns true unless the context is a VideoActionHandler whose brand kit context is set.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

internal object UploadToMyAssetsCheck : (VideoProject, Context) -> Boolean {
    override fun invoke(item: VideoProject, context: Context) =
        (context as? VideoAction.VideoActionHandler)?.brandKitContext == null
}
