/*
 * Looks up the stored project for the URL, then, once the recycler view is laid out, cancels that
 * URL's notification and runs the action on the project.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.NotificationService.Companion.cancelNotification
import com.dorderio.app.network.NotificationService.Companion.notificationId
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.onLaidOut

internal suspend fun ConvertFiles.executeUrl(url: String, action: PdfConvertService.Action) {
    val pdfProject = getRawPdf(url) ?: return
    if (!isAlive) return

    recyclerView.onLaidOut(this) {
        activity?.cancelNotification<PdfConvertService>(url.notificationId)
        executeAction(action, pdfProject)
    }
}
