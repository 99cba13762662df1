/*
 * Callback that runs the pending onPageChangedJs script in the editor web view, then drops it.
 */
package com.dorderio.app.activity.main


internal class RunPageChangedJs(private val editor: DesignEditorActivity) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            val fn = onPageChangedJs
            if (fn != null) {
                editorWebView?.executeJs(fn)
                // Removing the extra stops the intent from still holding the script that already
                // ran.
                intent.removeExtra("argOnPageChangedJsStringToRun")
            }
            // Cleared whether or not a script was pending.
            onPageChangedJs = null
                                                                                                        }
    }
}
