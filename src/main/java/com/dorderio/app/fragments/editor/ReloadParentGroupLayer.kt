/*
 * Refreshes each given element in the layers list, then posts a layer reload command carrying its
 * id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

private class ReloadParentGroupLayer(private val layers: Layers) : (EditorElement) -> Unit {
    override fun invoke(e: EditorElement) {
        layers.updateItem(e)
        Event("cmdReloadLayer", e.id, flag = true).postDelayed(0L)
    }
}
