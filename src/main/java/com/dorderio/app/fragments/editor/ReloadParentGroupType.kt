/*
 * Refreshes each given element in the layers list, and in some cases also posts a layer reload
 * command.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType

private class ReloadParentGroupType(private val layers: Layers) : (EditorElement) -> Unit {
    override fun invoke(e: EditorElement) {
        layers.updateItem(e)
        // The reload is posted only when the layer type is ALL and the element is not text.
        if (layers.layerType == LayerType.ALL && !e.type.isText)
            Event("cmdReloadLayer", e.id, flag = true).postDelayed(0L)
    }
}
