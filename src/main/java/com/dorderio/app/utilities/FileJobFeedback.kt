package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * What the feedback form sends along when the user asks for help with a failed file job (upload,
 * export, download, merge, video): the reason [FileEventReason] gives the job's event.
 */
fun helpFeedbackAction(event: Event): (JSONObject) -> Unit = FileEventReason(event)

/** Sending the account validation email failed. */
fun ToolbarActivity.showValidationFailure() = showToastRes(R.string.we_could_not_process_your_request_at_this_time)

/** The feedback could not be sent to the server; the app falls back to an email the user sends. */
fun android.content.Context.notifyFeedbackSendFailed() = showToastRes(R.string.failed_to_send_through_your_message)
