/*
 * Handles a batch of image quality results. During print review it rebuilds pageLayers from every
 * page object in the response and reports whether all pages are acceptable. Outside print review
 * it hides the overlays and logs an exception.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import org.json.JSONArray
import org.json.JSONObject

internal class ImagesQualityChecked(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {
        if (activity.printReview) {
            Logger2.logDebug("editor.printing.imagesQualityChecked: $responseData")

            // Cleared first so that pages left over from an earlier check do not count; only this
            // batch decides the result. Array entries that are not objects are skipped.
            activity.pageLayers.clear()

            (0 until responseData!!.length()).mapNotNull { responseData.optJSONObject(it) }.let {
                it.forEach { page ->
                    val id = page.getString("id")

                    activity.pageLayers[id] = page.getBoolean("isAcceptable")
                }
            }

            // An empty response makes all() true, so the status is reported as acceptable.
            activity.pageLayers.values.all { it }.let { isAcceptable ->
                activity.setEditorActionStatus(isAcceptable)
            }
        } else {
            activity.hidePrintOverlays()
            Logger2.logException(Exception("Received editor.printing.imagesQualityChecked outside image quality check"))
        }
    }
}
