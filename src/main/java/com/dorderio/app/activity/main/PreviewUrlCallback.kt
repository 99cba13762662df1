/*
 * After a preview load, this reloads the web preview URL with its image sub-path replaced by
 * "/877/" when the first load failed or the rewritten URL differs.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.app.utilities.replaceImageSubPath as replaceUrlSize
import com.dorderio.core.util.isWebUrl

class PreviewUrlCallback(
    private val previewUrl: String,
    private val ivPreview: ImageView
) : (DesignEditorActivity, Boolean) -> Unit {

    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        if (!activity.isDestroyed && !activity.isFinishing && previewUrl.isWebUrl()) {
            val previewSourceUrl = previewUrl.replaceUrlSize("/877/")

            // After a successful load of a URL that already carries that sub-path, nothing is
            // reloaded.
            if (!success || previewSourceUrl != previewUrl) {
                activity.loadImage(previewSourceUrl, ivPreview, activity, PreviewPlaceholderConfig(success, ivPreview, activity))
            }
        }
    }
}
