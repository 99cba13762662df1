/*
 * Handles a failed page auto-fix on the print screen and then deletes the duplicate design it
 * created. On a network error it shows a toast and finishes the activity. Otherwise it offers a
 * contact dialog whose feedback form records the response code and body.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Project
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import org.json.JSONArray

suspend fun OrderPrintActivity.deleteDuplicateAfterAutoFix(
    wholeResult: ApiResponse<JSONArray>,
    duplicate: Project
) {
    if (wholeResult.isNetworkError) {
        showToastRes(R.string.please_check_your_connection)
        finish()
    } else {
        // Dismissing the dialog finishes the activity; a 500 response would tag the report as
        // "print_pages_auto_fix_delete_500".
        showSuggestContactDialog(onDismiss = { finish() }) {
            showFeedbackForm { joData ->
                joData.put("reason", "print_pages_auto_fix_delete_${wholeResult.code}")
                    .put("http_result", wholeResult.result)
            }
        }
    }

    // Delete the auto-fix duplicate
    val url = "brand/companies/${getActiveCompanyIdString()}/designs/${duplicate.encodedId}"
    // This request runs after either branch, so the duplicate is always requested for deletion.
    repository.request(
        url,
        baseUrl = ServerConfig.apiUrl(),
        method = MethodType.DELETE
    )
}
