/*
 * Wraps a Context as a function that turns JSON into an EditorElement.
 */
package com.dorderio.app.model

import android.content.Context
import org.json.JSONObject

class StickerElementParser(private val context: Context) : (JSONObject) -> EditorElement {
    override fun invoke(json: JSONObject) = EditorElement(json, null, null, context)
}
