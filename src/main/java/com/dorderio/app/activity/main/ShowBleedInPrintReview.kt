/*
 * Callback that, only in print review mode, calls the printing bridge's toggle_bleed action with
 * show set to true.
 */
package com.dorderio.app.activity.main


internal class ShowBleedInPrintReview(private val editor: DesignEditorActivity) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            if (printReview)
                editorWebView?.callBridge("printing", "toggle_bleed", "{ show: true }")
                                                                                                        }
    }
}
