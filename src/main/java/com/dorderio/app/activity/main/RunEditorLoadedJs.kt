/*
 * Callback that runs the script f in the editor web view, only while onEditorLoadedJs is still
 * set.
 */
package com.dorderio.app.activity.main


internal class RunEditorLoadedJs(private val editor: DesignEditorActivity, private val f: String) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            if (onEditorLoadedJs != null) {
                editorWebView?.executeJs(f)
                // Clearing it, even when editorWebView is null, makes later calls do nothing, so
                // the script runs at most once.
                onEditorLoadedJs = null
                                                                                                                }
                                                                                            }
    }
}
