/*
 * Load-result callback for a page image. Unless the activity is finishing or destroyed, it loads
 * the page's "/877/" image into the view, sets up the request with PreviewFallbackConfig, and
 * passes the outcome to PreviewResultCallback.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.app.model.Page

class PreviewFallbackCallback(
    private val projectPage: Page,
    private val imageView: ImageView,
    private val editor: DesignEditorActivity
) : (DesignEditorActivity, Boolean) -> Unit {

    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            activity.loadImage(
                projectPage.imageUrl("/877/"),
                imageView,
                activity,
                PreviewFallbackConfig(activity, success, imageView),
                PreviewResultCallback(
                    editor, projectPage
                )
            )
        }
    }
}
