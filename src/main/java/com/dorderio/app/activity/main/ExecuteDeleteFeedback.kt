/*
 * Contact callback for the unknown-error dialog: it opens the feedback form on the activity, and
 * ExecuteDeleteDetails adds the reason, HTTP status and result of the failed response to the
 * form's data.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showFeedbackForm
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ExecuteDeleteFeedback(
    private val activity: SettingsActivity,
    private val baseReason: String,
    private val response: ApiResponse<JSONObject>
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        activity.showFeedbackForm(data = ExecuteDeleteDetails(baseReason, response))
    }
}
