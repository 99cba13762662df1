/*
 * Opens the feedback form from the print activity, with ParseErrorDetails adding the failed
 * response and request parameters to the report just before it is sent.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showFeedbackForm
import org.json.JSONObject

class ParseErrorDialogAction(
    private val activity: OrderPrintActivity,
    private val response: ApiResponse<JSONObject>,
    private val joParams: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        activity.showFeedbackForm(onAboutToSend = ParseErrorDetails(response, joParams))
    }
}
