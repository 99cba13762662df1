package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

/**
 * For the upload callbacks of a support ticket: when an attachment's upload completed through the
 * fallback path ([fallback]), its [data] goes into the ticket data under [key] and is added to the
 * ticket as a note (as SubmitFeedbackData does for its own uploads).
 */
internal fun onFallback(
    joData: JSONObject,
    context: Context,
    ticketId: String?,
    joParams: JSONObject,
    type: Support,
    sendFallbackToPremium: Boolean,
    upload: FileUpload,
    data: String?,
    fallback: Boolean,
    key: String
) {
    if (fallback && upload == FileUpload.COMPLETED) {
        joData.put(key, data)
        context.applicationContext.submitNote(ticketId, joData, joParams, "FALLBACK $key: $data", type, sendFallbackToPremium = sendFallbackToPremium)
    }
}
