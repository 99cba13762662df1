/*
 * Removes the current user as co-creator of a project in two steps. The first response must carry
 * a delete_token. That token is then sent to friends/unsetinkedself along with the encoded project
 * id and the user id. On success the project is dropped through deleteAndNotify.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.showGenericErrorToast
import com.dorderio.app.utilities.userId
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.json.JSONObject

internal fun Project.removeYourselfAsCoCreatorAndFromTableView(activity: ToolbarActivity, joToken: ApiResponse<JSONObject>) {
    val result = joToken.result
    // Without a token no second request is made, and the dialog closes with no toast.
    if (result != null && result.has("delete_token")) {
        val deleteToken = result.getString("delete_token")
        FirestarterK<JSONObject>("friends/unsetinkedself", FormBody.Builder().apply {
            add("inkive_id", getEncodedId())
            add("id", "$userId:2")
            // The token is sent as the form field's name, with "1" as its value.
            add(deleteToken, "1")
        }.build()) { response ->
            activity.dismissProgressDialog()
            // Success needs an explicit true success flag; a missing result or field shows the
            // generic error.
            if (response.result?.optBoolean("success") == true) {
                activity.showToastRes(R.string.finished)
                activity.deleteAndNotify(this@removeYourselfAsCoCreatorAndFromTableView)
            } else
                activity.showGenericErrorToast()
        }
    } else
        activity.dismissProgressDialog()
}
