/*
 * Strips surrounding double quotes from a new sticker layer id and registers it through addLayers.
 */
package com.dorderio.app.activity.main

internal class AddStickerToCanvasLayerAdded(private val activity: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        val trimmedId = it.trim('"')

        activity.addLayers(trimmedId)
    }
}
