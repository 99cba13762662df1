package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs the info that the editor reports through editor.get.log_info.
 */
internal object EditorLogInfo : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(json: JSONObject?, jsonList: JSONArray?, paging: String?) {
        // Only logs the three arguments; nothing is parsed, so null values are printed as "null".
        Logger2.logInfo("editor.get.log_info: $json, $jsonList, $paging")
    }
}
