/*
 * Prepares the inputs for submitFeedbackData from a ticket-creation response and runs it on the IO
 * dispatcher. It derives the ticket ID, locates the two rolling log files and decides whether
 * fallbacks go to premium support.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.Project
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.optStringNull
import java.io.File
import java.util.Locale
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Context.submitFeedbackTicket(
    scope: LifecycleCoroutineScope,
    subscribed: Boolean,
    type: Support,
    joData: JSONObject,
    email: String?,
    userEmail: String?,
    screenshot: File?,
    log: File?,
    crashedPdf: Project?,
    externalTimeout: Boolean,
    externalPingUrl: String?,
    internalTimeout: Boolean,
    internalPingUrl: String?,
    weBrandTimeout: Boolean,
    cloudFrontTimeout: Boolean,
    s3Timeout: Boolean,
    response: ApiResponse<JSONObject>,
    applicationContext: Context,
    joParams: JSONObject,
    subject: String?,
    comment: String?
) {
    // ticket_id from the response body wins; without it a 204 gives an empty ID, which
    // submitFeedbackData treats as present, and any other code gives null, which sends it down the
    // fallback path.
    val ticketId = response.data?.let { optStringNull("ticket_id", null, it) } ?:
            (if (response.code == 204) "" else null)

    // The two most recent rolling log files
    val recent = File(String.format(Locale.US, getLogFilePath(this).replace("%g", "%d"), 0))

    val older = File(String.format(Locale.US, getLogFilePath(this).replace("%g", "%d"), 1))

    // Purchase requests and subscribed users both send fallbacks to premium.
    val sendFallbackToPremium = type == Support.PURCHASE || subscribed

    // The file checks and uploads below run on the IO dispatcher rather than the caller's thread.
    withContext(ioDispatcher) {
        // The "crash-screenshots" folder receives the screenshot, the editor log and both rolling
        // logs; only the crashed PDF goes elsewhere.
        submitFeedbackData(
            joData = joData,
            email = email,
            userEmail = userEmail,
            screenshot = screenshot,
            scope = scope,
            folder = "crash-screenshots",
            log = log,
            recent = recent,
            older = older,
            crashedPdf = crashedPdf,
            externalTimeout = externalTimeout,
            externalPingUrl = externalPingUrl,
            internalTimeout = internalTimeout,
            internalPingUrl = internalPingUrl,
            weBrandTimeout = weBrandTimeout,
            cloudFrontTimeout = cloudFrontTimeout,
            s3Timeout = s3Timeout,
            response = response,
            applicationContext = applicationContext,
            joParams = joParams,
            type = type,
            subject = subject,
            comment = comment,
            sendFallbackToPremium = sendFallbackToPremium,
            ticketId = ticketId
        )
    }
}
