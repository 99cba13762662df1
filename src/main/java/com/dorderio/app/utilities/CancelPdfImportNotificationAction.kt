/*
 * Cancels the notification for a PDF import status. When the import service is foreground or owns
 * the notification id, the cancel request goes to that service as an intent extra; otherwise the
 * notification is cancelled directly through the notification manager.
 */
package com.dorderio.app.utilities

import android.content.Context

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.cancelNotificationBlock
import com.dorderio.core.util.launchWithNotificationManager
import com.dorderio.core.util.startServiceSafely

import org.jetbrains.anko.intentFor

fun cancelPdfImportNotificationAction(context:Context, currentStatus:ConversionStatus) {
    val id = currentStatus.notificationId

    val cn = PdfImportService::class.java.name

    // Either test is enough, and the class name is compared as a plain string.
    if (cn in NotificationService.foregroundServices || NotificationService.serviceClassById[id] == cn)
        context.startServiceSafely(context.intentFor<PdfImportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to id))
    else
        context.launchWithNotificationManager(true) { cancelNotificationBlock(id) }
}
