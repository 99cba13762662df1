/*
 * After text is inserted, applies spacing and color to the new layer, selects it and registers it.
 * The layer id arrives quoted, so the quotes are trimmed.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class AddLibraryTextToCanvasInsertCallback(private val joSpacing: JSONObject, private val color: String?, private val editor: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(response: String) {
        val layer = response.trim('"')
        val params = JSONObject().put("spacing", joSpacing).put("color", color)
        editor.editorWebView?.updateElement(layer, params.toString())
        editor.editorWebView?.runElementAction(layer, "select")
        editor.addLayers(layer)
    }
}
