/*
 * Callback that starts the editor's print flow when invoked.
 */
package com.dorderio.app.activity.main


internal class StartPrintFlowAfterPageMove(private val editor: DesignEditorActivity) : Function0<Unit> {
    override fun invoke() {
        editor.startPrintFlow()
    }
}
