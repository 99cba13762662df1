/*
 * Handles one finished image quality check during print review. It moves the id from pendingIds
 * into pageLayers together with its acceptability, and reports the combined result once no ids are
 * pending.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import com.dorderio.core.util.optStringNull
import org.json.JSONArray
import org.json.JSONObject

class ImageQualityChecked(private val activity: DesignEditorActivity): (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {

        if (activity.printReview) {
            val id = data?.optStringNull("id")

            if (id != null) {
                activity.pendingIds -= id
                // If the isAcceptable field is missing, the result counts as acceptable.
                activity.pageLayers[id] = data.optBoolean("isAcceptable", true)
            }

            // Example: ids a and b are pending. When a arrives as true, the status is not updated
            // yet. When b then arrives as false, the status is set to false.
            if (activity.pendingIds.isEmpty())
                activity.pageLayers.values.all { it }.let { isAcceptable ->
                    activity.setEditorActionStatus(isAcceptable)
                }
        } else {
            activity.hidePrintOverlays()
            Logger2.logException(Exception("Received design.image.checkQuality.start outside image quality check"))
        }
    }
}
