/*
 * Defers loading the editor until invoked, using the URL fixed at construction.
 */
package com.dorderio.app.activity.main

class LoadEditorAction(
    private val activity: DesignEditorActivity,
    private val passedInUrl: String
) : () -> Unit {

    override fun invoke() {
        activity.loadEditor(passedInUrl)
    }
}
