/*
 * Completion callback that tells the editor its sample text was added.
 */
package com.dorderio.app.activity.main

internal class ShowEditorAfterAddText(private val editor: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        editor.onSampleTextAdded()
    }
}
