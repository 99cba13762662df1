package com.dorderio.app.activity.main

/**
 * The editor answers a placed sticker with the new element's id (a JSON string); its layers are
 * added to the layers screen.
 */
class StickerAddedCallback(private val activity: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(id: String) {
        activity.addLayers(id.trim('"'))
    }
}
