/*
 * Closes the given editor through DesignEditorActivity.finishActivity when invoked.
 */
package com.dorderio.app.activity.main

internal class FinishActivityCallback(private val editor: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        DesignEditorActivity.finishActivity(editor)
    }
}
