/*
 * Turns an automation progress message into UI updates and system notifications. Messages carrying
 * done/total counts and a company id are scaled into a percentage that never goes backwards for
 * that company. That percentage is posted to TemplateAutomation on the main dispatcher and shown
 * in a per-company ongoing notification whose builder is cached and reused. Messages with a folder
 * id instead reset that folder's cached list position. When the message came from a push or
 * matches a pending request, they also show a cached per-folder notification, and folder progress
 * is posted either way unless that check returns early. The Boolean result tells the caller
 * whether either branch handled the message.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Cache
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAction
import com.dorderio.core.util.channel
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.setHeading
import com.dorderio.core.util.snakeToTitle
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.withContext
import com.dorderio.core.base.notificationManager
import kotlin.math.max

internal suspend fun handleAutoCreationProgress(message: AutomationMessage, context: Context?, fromPush: Boolean, automationId: String): Boolean {
    val companyId = message.companyId

    if (message.done != null && message.total != null && companyId != null) {
        // A null type makes the comparison false, so such a message does not count as regular
        // creation.
        val regularFormatCreation = message.formatId == null && message.type?.contains("linked_workspace_templates_forced_propagation") == false
        val updatesRequired = !regularFormatCreation && message.formatId == null
        // Example with updates required, done=2 and total=10: 2*75 + 10*25 = 400 out of 1000,
        // which gives 40%; done=0 already gives 25%.
        val finalProgress = message.done!! * (if (updatesRequired) 75 else 1) + (if (updatesRequired) message.total!! * 25 else 0)
        // For regular creation, done=3 and total=10 give 3 out of 40, so 7%, and done=total
        // reaches 25%.
        val finalTotal = message.total!! * (if (regularFormatCreation) 4 else 100)

        // -1 means no earlier report, so the first computed value, even 0, always counts as new.
        val lastProgress = TemplateAutomation.companyProgress[companyId] ?: -1
        // Taking the max stops out-of-order messages from lowering the shown percentage.
        val latestProgress = max(finalProgress * 100 / finalTotal, lastProgress)

        if (message.formatId != null)
            // Mirrors the percentage onto the matching cached format so lists show it without a
            // refetch.
            Dorderio.formatsRepository.cachedFormats("$companyId${Cache.buildSuffix}").find { it.formatId == message.formatId }?.progress = latestProgress

        // Nothing new to show
        if (latestProgress <= lastProgress && (message.formatId != null || regularFormatCreation || companyId in TemplateAutomation.previewedCompanies))
            // Update-required messages for a company not yet previewed fall through even without
            // progress, so the preview action below can still be attached.
            return true

        // UI observers are updated before the notification checks, so they still get progress when
        // there is no context.
        withContext(mainDispatcher) {
            TemplateAutomation.postAutoCreationProgress(latestProgress, message, regularFormatCreation)
        }

        val notificationManager = context?.notificationManager()

        // Format-level progress is only posted and cached, never sent as a notification.
        if (message.formatId != null || context == null || notificationManager == null)
            return true

        // Derived from the company id, so each update replaces the same notification.
        val notificationId = companyId.toInt()

        var notification = TemplateAutomation.progressNotifications[companyId]

        // The builder is kept per company so later messages only change its progress bar.
        if (notification == null) {
            notification = NotificationCompat.Builder(
                context,
                notificationManager.channel(
                    "2.info",
                    getTextResource(R.string.system)
                )
            )
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setColor(getAccentOrCustomColor(context))
                .setOngoing(true)
                .setHeading(getTextResource(R.string.creating_new_content))

            TemplateAutomation.progressNotifications[companyId] = notification
        }

        // The preview action is attached at most once per company, since the company is recorded
        // right after.
        if (!regularFormatCreation && !TemplateAutomation.previewedCompanies.contains(companyId)) {
            val pendingIntentFlags = pendingIntentFlags()

            val showMeAction = PendingIntent.getActivity(
                context,
                companyId.toInt(),
                AnkoInternals.createIntent(context, AppReopenActivity::class.java, arrayOf("argCompanyId" to companyId)),
                pendingIntentFlags
            )

            notification.addAction(
                R.drawable.ic_launch_24dp,
                R.string.preview_workspace,
                showMeAction
            )

            TemplateAutomation.previewedCompanies += companyId
        }

        // Stored only on the notifying path; earlier returns leave the last value unchanged.
        TemplateAutomation.companyProgress[companyId] = latestProgress
        // The bar uses the raw scaled counts rather than the percentage; both give the same ratio.
        notificationManager.notify(notificationId, notification.setProgress(finalTotal, finalProgress, false).build())

        return true
    }

    // Report folder progress
    val folderId = message.folderId

    if (folderId != null) {
        // Force refresh folder
        val cacheFolderScreen = Screen.USER_PROJECTS.name
        // Zeroing the saved position forces the folder list to reload on next display.
        getRecyclerStateForKey("Folder_${cacheFolderScreen.snakeToTitle()}_${getUserId()}_${getActiveCompanyIdString()}_$folderId").lastCheckedPos = 0L

        // The folder found here may be null; its name then falls back to the folder id.
        val folder = TemplateAutomation.updateFolders(folderId)

        // Skips notifying and posting for non-push messages whose automation is no longer pending.
        if (!fromPush && TemplateAutomation.getPendingRequests().none { it.automationId == automationId })
            return true

        val progress = if (message.done != null && message.total != null) {
            val context = context

            if (context != null) {
                val notificationManager = context.notificationManager()

                if (notificationManager != null) {
                    // Assumes folder messages with counts always carry a notification id.
                    val notificationId = message.notificationId!!

                    // Folder notifications are cached by folder id, and the progress bar is
                    // refreshed from each later message before notifying.
                    var notification = TemplateAutomation.folderNotifications[folderId]

                    // Built once per folder and not ongoing, so the user can dismiss it; the
                    // action reopens the app on that folder.
                    if (notification == null) {
                        notification = NotificationCompat.Builder(
                            context,
                            notificationManager.channel(
                                "2.info",
                                getTextResource(R.string.system)
                            )
                        )
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setColor(getAccentOrCustomColor(context))
                            .setOngoing(false)
                            .setContentText(folder?.name ?: folderId.toString())
                            .setHeading(getTextResource(R.string.creating_new_content))
                            .setProgress(message.total!!, message.done!!, false)

                        val pendingIntentFlags = pendingIntentFlags()

                        val showMeAction = PendingIntent.getActivity(
                            context,
                            folderId.toInt(),
                            AnkoInternals.createIntent(context, AppReopenActivity::class.java, arrayOf("argFolderId" to folderId)),
                            pendingIntentFlags
                        )

                        notification = notification.addAction(
                            R.drawable.ic_launch_24dp,
                            R.string.show_me,
                            showMeAction
                        )

                        TemplateAutomation.folderNotifications[folderId] = notification
                    }

                    notificationManager.notify(
                        notificationId,
                        notification.setProgress(message.total!!, message.done!!, false).build()
                    )
                }
            }

            // Example: done=3, total=8 gives 37 after integer division.
            message.done!! * 100 / message.total!!
        } else
            null

        // Progress is null when counts are missing, so the folder is refreshed without a
        // percentage.
        withContext(mainDispatcher) {
            TemplateAutomation.postFolderAutoCreationProgress(progress, message, folder, folderId)
        }

        return true
    }

    // Neither a company progress message nor a folder message, so the caller treats it as
    // unhandled.
    return false
}
