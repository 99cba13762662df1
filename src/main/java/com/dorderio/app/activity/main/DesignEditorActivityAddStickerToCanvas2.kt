package com.dorderio.app.activity.main

internal class DesignEditorActivityAddStickerToCanvas2(private val activity: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        // Strips surrounding double quotes before adding the layer.
        val trimmedId = it.trim('"')

        activity.addLayers(trimmedId)
    }
}
