/*
 * After a failed batch page delete, the activity either finishes when the user must go online, or
 * offers contact with a feedback report.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.userNeedsToGoOnline
import org.json.JSONArray
import org.json.JSONObject

suspend fun OrderPrintActivity.finishOrSuggestContact(
    batchDeleteResults: List<ApiResponse<Any?>>,
    wholeResult: ApiResponse<JSONArray>
) {
    if (userNeedsToGoOnline())
        finish()
    else {
        showSuggestContactDialog(onDismiss = { finish() }) {
            showFeedbackForm { joData ->
                val result = batchDeleteResults.first { (it.result as? JSONObject)?.optString("status") != "success" }
                joData.put("reason", "print_pages_auto_fix_delete_${result.code}")
                    .put("http_result", wholeResult.result)
            }
        }
    }
}
