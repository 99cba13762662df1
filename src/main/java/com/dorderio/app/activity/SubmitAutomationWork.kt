/*
 * Posts the automation request to the endpoint that matches the activity's automation type and
 * acts on the reply. A reply other than 201 Created drops the temporary pending request, cancels
 * the progress notification and hands the failure to SubmitLicensingWork on the main dispatcher. A
 * created reply with an id becomes a pending design request subscribed through
 * PendingDesignWsPinger. For a workspace, the company id is stored under that id, and roles are
 * re-read when the business role is missing, before the onboarding progress screen opens.
 */
package com.dorderio.app.activity

import android.app.NotificationManager
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.hasBusinessRole
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.updateUserRolesRequest
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.optStringNull
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SubmitAutomationWork(
    private val activity: TemplateAutomationActivity,
    private val joParams: JSONObject,
    private val manager: NotificationManager,
    private val placeholdersWithDeferredLicensing: Set<Placeholder>,
) {
    suspend operator fun invoke() {
        with(activity) {
            val result = repository.api.execute<JSONObject>(
                when (automationType) {
                    // TEMPLATE and COLLECTION post under the active company, while WORKSPACE posts
                    // under the activity's own companyId.
                    AutomationType.TEMPLATE -> "brand/companies/%1\$s/content-automations/template".format(getActiveCompanyId())
                    AutomationType.COLLECTION -> "brand/companies/%1\$s/content-automations/collection".format(getActiveCompanyId())
                    AutomationType.WORKSPACE -> "brand/companies/%1\$s/content-automations".format(companyId)
                },
                joParams.toRequestBody(),
                ServerConfig.HIGH_LEVEL_SERVER()
            )

            if (result.status != HttpURLConnection.HTTP_CREATED) {
                // Removes the ###TEMP### entry that SubmitNotificationWork added before this call,
                // since no server id came back.
                TemplateAutomation.removePendingDesignRequest("###TEMP###", null)

                // Uses the same id choice as SubmitNotificationWork, so the notification it posted
                // is the one cancelled; e.g. a TEMPLATE with templateId 42 cancels notification
                // 42.
                manager.cancel(when (automationType) {
                    AutomationType.TEMPLATE -> templateId
                    AutomationType.COLLECTION -> campaignId
                    AutomationType.WORKSPACE -> companyId
                }.toInt())

                // The failure handling touches the activity's views, so it runs on the main
                // dispatcher.
                withContext(mainDispatcher) {
                    SubmitLicensingWork(activity, result, joParams, placeholdersWithDeferredLicensing)()
                }

                return
            }

            // A missing body or id ends the call quietly, with autoCreateInProgress left unchanged
            // and no pending request recorded.
            val id = optStringNull("id", null, result.body ?: return) ?: return

            autoCreateInProgress = true

            TemplateAutomation.addOrUpdatePendingDesignRequest(
                PendingDesignRequest(id, activity.automationType).apply {
                    if (activity.automationType == AutomationType.WORKSPACE)
                        companyId = activity.companyId
                }
            )

            PendingDesignWsPinger.subscribe(this)

            if (activity.automationType == AutomationType.WORKSPACE) {
                // Keys the company by the design id; e.g. id abc is stored under
                // prefsKeyCompanyIdFor_abc.
                Prefs.putLong(Prefs.prefs(null), "prefsKeyCompanyIdFor_$id", activity.companyId)
                Prefs.putBoolean(getUserPreferences(), "prefsKeyNew", false)

                // b is true when the user lacks the business role. Only then are roles re-read,
                // and the same value is passed on to the onboarding screen.
                val b = !hasBusinessRole()

                if (b)
                    NetworkErrors.showRetry("update roles", activity, false)

                withContext(mainDispatcher) {
                    refreshRoles(activity, b)
                }
            }
        }
    }
}

/** Reads the user's roles again, as the new workspace's owner ([reason] and [silent] as the caller gives them). */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
private suspend fun NetworkErrors.showRetry(reason: String, activity: TemplateAutomationActivity, silent: Boolean) =
    updateUserRolesRequest({ activity.isResumed }, null, null)

/** The new workspace's automation goes on in the onboarding progress screen (OpenOnboardingProgress). */
private suspend fun refreshRoles(activity: TemplateAutomationActivity, rolesWereMissing: Boolean) =
    activity.openOnboardingProgress(rolesWereMissing)
