/*
 * Callback that sets the activity's applyingVersion flag to true each time it runs, ignoring all
 * three response arguments.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class ApplyingVersionEnabled(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {
        activity.applyingVersion = true
    }
}
