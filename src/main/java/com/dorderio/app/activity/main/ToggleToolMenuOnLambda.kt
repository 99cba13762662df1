/*
 * Asks the editor web view's bridge to show the printing image-quality check when print review is
 * on and hasImageQualityCheck is false; a null web view skips the call.
 */
package com.dorderio.app.activity.main

class ToggleToolMenuOnLambda(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.hasImageQualityCheck && activity.printReview) activity.editorWebView?.callBridge(
            "printing",
            "image_quality_check",
            "{ show: true }"
        )
    }
}
