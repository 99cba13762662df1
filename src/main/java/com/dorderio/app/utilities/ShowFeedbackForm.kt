package com.dorderio.app.utilities

import android.app.Activity
import java.io.File
import org.json.JSONObject

/**
 * Opens the feedback form (showFeedbackFormAppendingData) under the names its callers use.
 *
 * Every data parameter (jo, data, fields, params, extras, onAboutToSend ... and the trailing
 * lambda) adds to the ticket's JSON, in the order listed. The log flags attach the app's log file,
 * the details flags add the account's debug info, [force] skips the update check. The other flags
 * go into the ticket as they are. The completion callbacks run once the form is opened, as the
 * form reports nothing back.
 */
fun Activity.showFeedbackForm(
    type: Support = Support.LIVE_BUG,
    screenshot: Boolean = false,
    log: File? = null,
    support: Support? = null,
    email: String? = null,
    name: String? = null,
    initialText: String? = null,
    includeLog: Boolean = false,
    attachLogs: Boolean = false,
    includeDetails: Boolean = false,
    attachDetails: Boolean = false,
    reportDebugInfo: Boolean = false,
    force: Boolean = false,
    brandKitEnabled: Boolean? = null,
    claimAuthoringCredits: Boolean? = null,
    triggerProductUpgrade: Boolean? = null,
    jo: ((JSONObject) -> Unit)? = null,
    joData: ((JSONObject) -> Unit)? = null,
    data: ((JSONObject) -> Unit)? = null,
    fields: ((JSONObject) -> Unit)? = null,
    params: ((JSONObject) -> Unit)? = null,
    extras: ((JSONObject) -> Unit)? = null,
    initializeJson: ((JSONObject) -> Unit)? = null,
    onAboutToSend: ((JSONObject) -> Unit)? = null,
    prefilledMessage: ((JSONObject) -> Unit)? = null,
    feedbackBody: ((JSONObject) -> Unit)? = null,
    headerGenerator: ((JSONObject) -> Unit)? = null,
    addToInfo: ((JSONObject) -> Unit)? = null,
    showFeedback: ((JSONObject) -> Unit)? = null,
    userVisibleDataFiller: ((JSONObject) -> Unit)? = null,
    postDownload: ((JSONObject) -> Unit)? = null,
    onSuccess: ((JSONObject) -> Unit)? = null,
    onResult: ((JSONObject) -> Unit)? = null,
    failAction: ((JSONObject) -> Unit)? = null,
    actionAfter: ((JSONObject) -> Unit)? = null,
    callback: (() -> Unit)? = null,
    onSendOrCancel: (() -> Unit)? = null,
    append: ((JSONObject) -> Unit)? = null
) {
    val appenders = listOfNotNull(
        jo, joData, data, fields, params, extras, initializeJson, onAboutToSend, prefilledMessage,
        feedbackBody, headerGenerator, addToInfo, showFeedback, userVisibleDataFiller, postDownload,
        onSuccess, onResult, failAction, actionAfter, append
    )
    val logFile = log ?: if (includeLog || attachLogs) File(getLogFilePath(this).replace("%g", "0")).takeIf { it.exists() } else null

    showFeedbackFormAppendingData(
        type = support ?: type,
        screenshot = screenshot,
        log = logFile,
        email = email,
        firstName = name,
        skipUpdateCheck = force
    ) { json ->
        if (includeDetails || attachDetails || reportDebugInfo)
            addAccountDebugInfo(json)
        initialText?.let { json.put("initial_text", it) }
        brandKitEnabled?.let { json.put("brand_kit_enabled", it) }
        claimAuthoringCredits?.let { json.put("claim_authoring_credits", it) }
        triggerProductUpgrade?.let { json.put("trigger_product_upgrade", it) }
        appenders.forEach { it(json) }
        callback?.invoke()
        onSendOrCancel?.invoke()
    }
}

/** The same, with the activity as the first argument. */
fun showFeedbackForm(
    activity: Activity,
    type: Support = Support.LIVE_BUG,
    screenshot: Boolean = false,
    includeDetails: Boolean = false,
    claimAuthoringCredits: Boolean? = null,
    prefilledMessage: ((JSONObject) -> Unit)? = null,
    onSuccess: ((JSONObject) -> Unit)? = null,
    append: ((JSONObject) -> Unit)? = null
) = activity.showFeedbackForm(
    type = type,
    screenshot = screenshot,
    includeDetails = includeDetails,
    claimAuthoringCredits = claimAuthoringCredits,
    prefilledMessage = prefilledMessage,
    onSuccess = onSuccess,
    append = append
)
