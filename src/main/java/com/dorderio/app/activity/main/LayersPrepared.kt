package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

/**
 * The page's layers are prepared ([PrepareLayersFromJson]): they are kept as the layers shown, and the layers screen
 * shows them with the elements selected (cmdShowLayers).
 */
internal class LayersPrepared(private val activity: DesignEditorActivity) : (List<EditorElement>) -> Unit {
    override fun invoke(layers: List<EditorElement>) {
        activity.layers = layers
        activity.originalLayers = layers
        Event("cmdShowLayers", payload = layers, secondaryPayload = activity.selectedElements.toMutableList(), flag = false).postDelayed(0L)
    }
}
