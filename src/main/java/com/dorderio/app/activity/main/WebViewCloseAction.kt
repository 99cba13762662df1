/*
 * Action that finishes the activity it was given.
 */
package com.dorderio.app.activity.main

internal class WebViewCloseAction(val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
