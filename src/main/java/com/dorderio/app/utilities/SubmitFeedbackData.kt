/*
 * Attaches diagnostics to a support request and delivers them as a note on the created ticket or
 * through a fallback submission. Contact emails go into joData, each existing file is uploaded and
 * its URL stored under a fixed key, and recent service timeouts are listed. joData is shared
 * mutable state that the upload callbacks, onFallback and the final note all read or write, so
 * keys set early appear in the submitted text. The response code and ticketId choose the route.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.AppConfig
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Project
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.getLongPref
import com.dorderio.core.base.getPrefs
import com.dorderio.core.util.Logger2
import java.io.File
import org.json.JSONObject

internal suspend fun submitFeedbackData(
    joData: JSONObject,
    email: String?,
    userEmail: String?,
    screenshot: File?,
    scope: LifecycleCoroutineScope,
    folder: String,
    log: File?,
    recent: File,
    older: File,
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
    type: Support,
    subject: String?,
    comment: String?,
    sendFallbackToPremium: Boolean,
    ticketId: String?
) {
    // Runs from each upload's callback, and only when the consent condition holds and the state is
    // COMPLETED: it stores the fallback URL under key and sends it at once as its own note on
    // ticketId.
    fun onFallback(
        upload: FileUpload,
        data: String?,
        condition: Boolean,
        key: String
    ) {
        if (condition && upload == FileUpload.COMPLETED) {
            joData.put(key, data)
            applicationContext.submitNote(ticketId, joData, joParams, "FALLBACK $key: $data", type, sendFallbackToPremium = sendFallbackToPremium)
        }
    }

    with(joData) {
        put("email", email)

        // The account address is added only when it differs from the entered one.
        if (email != userEmail)
            put("account_email", userEmail)
    }

    // A null screenshot and a file that does not exist both make this false, so no upload starts.
    if (screenshot?.exists() == true) {
        val screenshotUrl = scope.uploadFileToS3WithDefaults(screenshot, folder) { state, fallbackUrl ->
            onFallback(state, fallbackUrl, joData.optString("screenshot_consent") != "forbidden", "screenshot")
        }

        joData.put("screenshot", screenshotUrl)
    }

    if (log?.exists() == true) {
        val editorLogKey = "editorLog"

        val editorLogUrl = scope.uploadFileToS3WithDefaults(log, folder) { state, fallbackUrl ->
            onFallback(state, fallbackUrl, joData.optString("project_consent") != "forbidden", editorLogKey)
        }

        joData.put(editorLogKey, editorLogUrl)
    }

    if (recent.exists()) {
        val recentLogKey = "rollingLogRecent"

        // Rolling logs are wrapped in an HTML temp file before upload, and both share the
        // log_consent check.
        val recentLogUrl = scope.uploadFileToS3WithDefaults(recent.wrapInHtmlTempFile(), folder) { state, fallbackUrl ->
            onFallback(state, fallbackUrl, joData.optString("log_consent") != "forbidden", recentLogKey)
        }

        joData.put(recentLogKey, recentLogUrl)
    }

    if (older.exists()) {
        val olderLogKey = "rollingLogOlder"

        val olderLogUrl = scope.uploadFileToS3WithDefaults(older.wrapInHtmlTempFile(), folder) { state, fallbackUrl ->
            onFallback(state, fallbackUrl, joData.optString("log_consent") != "forbidden", olderLogKey)
        }

        joData.put(olderLogKey, olderLogUrl)
    }

    // Skipped when joData already has a crashed_pdf entry, so an earlier value is kept.
    if (crashedPdf != null && !joData.has("crashed_pdf")) {
        val pdf = File(crashedPdf.getRawPdfPath())

        if (pdf.exists()) {
            // Like the other consent checks, an absent project_consent counts as not forbidden.
            val isConsented = joData.optString("project_consent") != "forbidden"

            val pdfUrl = scope.uploadFileToS3WithDefaults(pdf, "pdf", false, "pdf") { state, fallbackUrl ->
                onFallback(state, fallbackUrl, isConsented, "crashed_pdf")
            }

            // Without consent the URL stays out of joData and so out of the ticket text.
            if (isConsented)
                joData.put("crashed_pdf", pdfUrl?.hideUrl())
        }
    }

    // Services that timed out now or within the last five minutes
    val testsThatFailedBeforeSending = buildList<String?> {
        // A service counts if it timed out in this run or its stored last timeout lies under
        // 300,000 ms (5 minutes) ago; a timeout stored 200,000 ms ago still adds the entry.
        if (externalTimeout || (System.currentTimeMillis() - getLongPref(getPrefs(null), "prefsKeyLastExternalTimeout")) < 5 * 60_000)
            add(externalPingUrl)
        if (internalTimeout || (System.currentTimeMillis() - getLongPref(getPrefs(null), "prefsKeyLastInternalTimeout")) < 5 * 60_000)
            add(internalPingUrl)
        if (weBrandTimeout || (System.currentTimeMillis() - getLongPref(getPrefs(null), "prefsKeyLastWeBrandTimeout")) < 5 * 60_000)
            add(ServerConfig.pingUrl)
        if (cloudFrontTimeout || (System.currentTimeMillis() - getLongPref(getPrefs(null), "prefsKeyLastCloudFrontTimeout")) < 5 * 60_000)
            add("CloudFront")
        if (s3Timeout || (System.currentTimeMillis() - getLongPref(getPrefs(null), "prefsKeyLastS3Timeout")) < 5 * 60_000)
            add("S3")
    }

    if (testsThatFailedBeforeSending.isNotEmpty())
        // Entries are joined with ", ", e.g. "CloudFront, S3"; with none the key stays absent.
        joData.put("timeouts", testsThatFailedBeforeSending.joinToString())

    if (response.code >= 300) {
        // The ticket request failed, use the fallback submission
        applicationContext.fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
    } else {
        // Data can only be attached as a note when a ticket ID was returned
        val ticketIdOrNullNext = ticketId ?: run {
            // A success code without a ticket ID cannot take a note, so the failure is logged, the
            // fallback runs, and return leaves the whole function.
            Logger2.logException(Exception("Failed to parse ticket data: ${response.code}, ${response.data}"))

            applicationContext.fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)

            return
        }

        // One line per joData key, e.g. key email with value v gives "email: v <br/>" plus a
        // newline, so the URLs and timeouts collected above are included.
        val ticketData = buildString {
            for (key in joData.keys()) {
                val value = joData.get(key)
                appendLine("$key: $value <br/>")
            }
        }

        applicationContext.submitNote(ticketIdOrNullNext, joData, joParams, ticketData, type, subject, comment, sendFallbackToPremium)
    }
}
