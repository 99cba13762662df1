/*
 * Handles the start of a quality check for one image. During print review it adds the reported id
 * to pendingIds, marks that a check is running and updates the action status. Outside print review
 * it hides the print overlays and logs an exception.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import com.dorderio.core.util.optStringNull
import org.json.JSONArray
import org.json.JSONObject

internal class ImageQualityCheckStarted(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {
        if (activity.printReview) {
            val id = data?.optStringNull("id")

            if (id != null) {
                // The first pending id of a new round clears the old results. Without this, stale
                // entries in pageLayers would take part in the later all-acceptable check.
                if (activity.pendingIds.isEmpty())
                    activity.pageLayers.clear()

                activity.pendingIds += id
            }

            activity.hasImageQualityCheck = true
            activity.setEditorActionStatus()
        } else {
            activity.hidePrintOverlays()
            Logger2.logException(Exception("Received design.image.checkQuality.start outside image quality check"))
        }
    }
}
