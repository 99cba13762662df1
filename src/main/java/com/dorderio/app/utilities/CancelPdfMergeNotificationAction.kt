/*
 * Cancels the notification for a PDF merge identified by its source URL. The request goes through
 * the merge service when that service is foreground or owns the id; otherwise the notification is
 * cancelled directly.
 */
package com.dorderio.app.utilities

import android.content.Context

import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.network.cancelNotificationBlock
import com.dorderio.core.util.launchWithNotificationManager
import com.dorderio.core.util.startServiceSafely

import org.jetbrains.anko.intentFor

fun cancelPdfMergeNotificationAction(context:Context, sourceUrl:String) {
    // The id is derived from the URL rather than read from a status object.
    val id = NotificationService.getNotificationId(sourceUrl)

    val cn = PdfMergeService::class.java.name

    if (cn in NotificationService.foregroundServices || NotificationService.serviceClassById[id] == cn)
        context.startServiceSafely(context.intentFor<PdfMergeService>("NotificationService:Internal:CANCEL_NOTIFICATION" to id))
    else
        context.launchWithNotificationManager(true) { cancelNotificationBlock(id) }
}
