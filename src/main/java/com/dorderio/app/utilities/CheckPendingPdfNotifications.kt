package com.dorderio.app.utilities

import org.json.JSONObject
import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.InAppNotification
import com.dorderio.core.util.checkConnection
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.logException
import com.onesignal.OneSignal
import java.util.concurrent.CancellationException

/**
 * Checks the `doc` notifications against the stored PDF import and conversion statuses and handles those that finished.
 *
 * @param alreadyFetchedNewNotifications Notifications that were already fetched elsewhere, or `null` if they should be
 * fetched within this call.
 *
 * @return `true` if a status is stored but none of the notifications could be handled, `false` if a notification was
 * handled or no status is stored.
 */
internal suspend fun Context.handlePdfNotificationsAndCheckMorePending(alreadyFetchedNewNotifications: List<InAppNotification>?): Boolean {
    val pdfStatuses = try {
        userPreferences.getString("prefsKeyPdfImportStatus", null)
            ?.takeIf { it != "{}" }
            ?.fromJsonOrNull(PdfStatusType())
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops; any other failure to read or
        // parse the stored status is logged and treated as no status.
        if (e is CancellationException) throw e
        logException(6, e)
        null
    }

    val convertStatuses = try {
        userPreferences.getString("prefsKeyConvertStatus", null)
            ?.takeIf { it != "{}" }
            ?.fromJsonOrNull(PdfResultType())
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logException(6, e)
        null
    }

    // When the server response has no readable notifications list, the function returns true if
    // any status is stored, so the caller keeps treating the work as pending.
    val newNotifications = alreadyFetchedNewNotifications ?: run {
        val response = Dorderio.repository.request("app/notification/")

        (response.result as? JSONObject)?.optJSONArray("notifications")?.toString()?.fromJsonOrNull(PdfNotificationListType())
            ?: return pdfStatuses != null || convertStatuses != null
    }
    .filter { it.type == "doc" }

    // A parsed document makes the PDF notifications refresh even when no status is stored.
    if (newNotifications.any { it.status == "parsed" })
        refreshPdfNotifications()

    if (pdfStatuses != null || convertStatuses != null) {
        val context = this@handlePdfNotificationsAndCheckMorePending
        val withStatuses = mutableListOf<InAppNotification>().apply {
            newNotifications.forEach { notification ->
                if (
                    (pdfStatuses != null && (notification.status == "parsed" || notification.status == "failed") &&
                            notification.documentId?.let { id ->
                                context.handleNewPdfStatus(id, pdfStatuses, notification.status.orEmpty(), 0).also {
                                    // The stored status's notification is passed to OneSignal.removeNotification
                                    // only after handleNewPdfStatus has run, whatever it returned.
                                    OneSignal.removeNotification(pdfStatuses.notificationId)
                                }
                            } == true) ||
                    (convertStatuses != null && notification.status == "SUCCESS" &&
                            notification.url?.urlToFileName()?.let { fileName ->
                                context.checkConnection() && context.handleConversion(fileName).also {
                                    // Without a connection checkConnection is false, so
                                    // handleConversion is skipped and this notification does not
                                    // count as handled.
                                    OneSignal.removeNotification(convertStatuses.notificationId)
                                }
                            } == true)
                )
                    add(notification)
            }
        }

        if (withStatuses.isNotEmpty())
            Dorderio.appScope.showNewNotifications(newNotifications, 2)

        // True means at least one status is stored but nothing was handled on this pass.
        return withStatuses.isEmpty()
    }

    return false
}
