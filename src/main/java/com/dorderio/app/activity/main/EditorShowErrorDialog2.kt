/*
 * When invoked, passes the editor, reason and throwable on to EditorActivity.showErrorDialogNow.
 */
package com.dorderio.app.activity.main

class EditorShowErrorDialog2(
    private val editor: EditorActivity,
    private val reason: String,
    private val t: Throwable?,
) : () -> Unit {
    override fun invoke() {
        EditorActivity.showErrorDialogNow(editor, reason, t)
    }
}
