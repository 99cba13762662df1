/*
 * Starts an automation submit. It records a pending request under a fixed temporary id, shows a
 * creating snackbar on the main dispatcher and posts an upload notification. It then subscribes
 * the activity to PendingDesignWsPinger with a block that runs SubmitAutomationWork, which
 * replaces or removes that temporary entry.
 */
package com.dorderio.app.activity

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.channel
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setHeading
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SubmitNotificationWork(
    private val activity: TemplateAutomationActivity,
    private val joParams: JSONObject,
    private val placeholdersWithDeferredLicensing: Set<Placeholder>,
) {
    suspend operator fun invoke(manager: NotificationManager) {
        // The ###TEMP### id is used because no server id exists yet; SubmitAutomationWork removes
        // this entry when the post fails.
        TemplateAutomation.addOrUpdatePendingDesignRequest(PendingDesignRequest("###TEMP###", activity.automationType).apply {
            if (activity.automationType == AutomationType.WORKSPACE)
                companyId = activity.companyId
        })

        val text = activity.campaignOrCompanyName

        withContext(mainDispatcher) {
            activity.showCreatingSnackbar(text)
        }

        // SubmitAutomationWork derives the same id to cancel this notification on failure; e.g. a
        // COLLECTION with campaignId 7 posts notification 7.
        val notificationId = when (activity.automationType) {
            AutomationType.TEMPLATE -> activity.templateId
            AutomationType.COLLECTION -> activity.campaignId
            AutomationType.WORKSPACE -> activity.companyId
        }.toInt()
        val channelId = manager.channel("2.info", getTextResource(R.string.system))
        manager.notify(
            notificationId,
            NotificationCompat.Builder(activity, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setColor(activity.getAccentOrCustomColor())
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(text)
                .setHeading(getTextResource(R.string.creating_new_content))
                .build()
        )

        // with(activity) makes the activity the subscriber passed as this.
        with(activity) {
            PendingDesignWsPinger.subscribe(this) {
                SubmitAutomationWork(activity, joParams, manager, placeholdersWithDeferredLicensing)()
            }
        }
    }
}
