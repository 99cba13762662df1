/*
 * Starts the activity's print flow whenever invoked, with no page or project check.
 */
package com.dorderio.app.activity.main

internal class StartPrintFlowOnShownPage(
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.startPrintFlow()
    }
}
