/*
 * Parses a JSON array string into editor elements and asks the activity to prepare them as layers,
 * passing LayersPrepared as the follow-up.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray

internal class PrepareLayersFromJson(
    private val activity: DesignEditorActivity
) : (String) -> Unit {
    override fun invoke(json: String) {
        activity.prepareLayers(
            activity.getElementsFromJson(JSONArray(json), false),
            false,
            LayersPrepared(activity)
        )
    }
}
