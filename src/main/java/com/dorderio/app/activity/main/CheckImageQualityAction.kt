/*
 * Shows the print bleed through the editor bridge, only during print review.
 */
package com.dorderio.app.activity.main

class CheckImageQualityAction(private val activity: DesignEditorActivity) : () -> Unit {

    override fun invoke() {
        if (activity.printReview)
            activity.editorWebView?.callBridge("printing", "toggle_bleed", "{ show: true }")
    }
}
