/*
 * Processes one automation status payload. A payload with no status is first labelled as either
 * progress or done. It is then parsed into an AutomationMessage, and parse failure returns false.
 * Progress goes to handleAutoCreationProgress. Any other status first tries to remove a pending
 * design request and notify. If nothing is removed, the message is judged by its parent folder,
 * the pending requests and whether the app is in the foreground.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.AutomationType
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.fromJsonOrNull
import org.json.JSONObject

internal suspend fun checkAutoCreationStatus(data: JSONObject, context: Context, inForeground: Boolean): Boolean {
    val automationId = data.optString("id")

    // A payload with no status counts as progress only when company_id, step and progress are all
    // present. Otherwise it is marked done and borrows the company id of the first pending
    // top-level WORKSPACE request.
    if (data.has("status").not())
        if (data.has("company_id") && data.has("step") && data.has("progress")) {
            // Progress update that comes without a status
            data.put("status", "customization_progress")
        } else { // Me or company automation
            TemplateAutomation.getPendingRequests().filter { it.type == AutomationType.WORKSPACE && it.parentId == null }.firstOrNull()?.let {
                data.put("company_id", it.companyId!!)
            }
            data.put("status", "done")
        }

    val message = fromJsonOrNull<AutomationMessage>(data.toString(), MessageTypeToken(), "") ?: return false

    if (message.status == "customization_progress") {
        return handleAutoCreationProgress(message, context, true, automationId)
    } else { // Any status other than "customization_progress"
        if (PendingDesignWsPinger.removePendingDesignRequest(automationId, message, context)) {
            PendingDesignWsPinger.onPendingDesignRequestCompleted(context, message, inForeground)
        } else if (message.parentFolderId != null) {
            return handleAutoCreationProgress(message, context, true, automationId)
        } else if (TemplateAutomation.getPendingRequests().any { it.automationId == automationId }) {
            // The request is still pending but was not removed. A folder result is reported only
            // in the foreground. Other results need a company id, either in the message or stored
            // under the automation's prefs key.
            if (message.folderId != null) return inForeground

            return message.companyId != null || Prefs.preferences(null).contains("prefsKeyCompanyIdFor_$automationId")
        } else return true
    }

    // Reached only after a successful removal and notify. In the background, a message with no
    // companyId returns false.
    if (!inForeground && message.companyId == null)
        return false

    return true
}
