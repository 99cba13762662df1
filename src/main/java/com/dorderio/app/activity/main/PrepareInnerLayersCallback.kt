/*
 * Callback for an element's inner layers: merges them into the shared layer list, then checks
 * whether the whole preparation has finished.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

private class PrepareInnerLayersCallback(
    private val layer: EditorElement, private val waiting: Array<Int?>, private val layers: MutableList<EditorElement>,
    private val logPrefix: String, private val recursionLevel: Int, private val inSelection: Boolean,
    private val callback: (List<EditorElement>) -> Unit
) : ((List<EditorElement>) -> Unit) {
    override fun invoke(innerLayers: List<EditorElement>) {
        DesignEditorActivity.addInnerLayers(waiting, layers, logPrefix, layer, innerLayers)
        // Runs after merging, so any completion callback sees this element's inner layers in the
        // list.
        DesignEditorActivity.checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
    }
}
