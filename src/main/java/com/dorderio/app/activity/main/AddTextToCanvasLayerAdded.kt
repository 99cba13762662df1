/*
 * Registers a new text layer after stripping its surrounding double quotes.
 */
package com.dorderio.app.activity.main

internal class AddTextToCanvasLayerAdded(private val activity: DesignEditorActivity, private val andDo: (() -> Unit)?) : (String) -> Unit {
    override fun invoke(it: String) {
        val trimmedId = it.trim('"')
        activity.addLayers(trimmedId)
        // The optional follow-up runs only after the layer is registered.
        andDo?.invoke()
    }
}
