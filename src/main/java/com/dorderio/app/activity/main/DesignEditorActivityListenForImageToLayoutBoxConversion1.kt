/*
 * Callback that moves per-image state from an old SVG id to the new id in a JSON result. It
 * records the new id on the licenseable and rekeys the activity's background-removal job.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.dorderio.core.util.logDebug
import org.json.JSONArray
import org.json.JSONObject

private class DesignEditorActivityListenForImageToLayoutBoxConversion1(
    private val oldId: String,
    private val licenseable: Licenseable,
    private val activity: DesignEditorActivity
) : (JSONObject?, JSONArray, String) -> Unit {
    override fun invoke(data: JSONObject?, foregroundData: JSONArray, svgString: String) {
        // data must be non-null and contain "id". Otherwise this throws before any state changes.
        val newId = data!!.getString("id")
        logDebug("Updating willReplaceSvgId from $oldId to $newId")
        licenseable.willReplaceSvgId = newId

        // With no job under oldId the function returns here, so willReplaceSvgId is already
        // updated but the map is untouched.
        activity.backgroundRemovalJobs
            .put(newId, activity.backgroundRemovalJobs[oldId] ?: return)
        activity.backgroundRemovalJobs.remove(oldId)
    }
}
