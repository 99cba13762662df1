/*
 * Sends a cancel-all request to each of the two conversion services, but only to one whose class
 * name is listed as a foreground service or appears among the notification-id mappings. Each
 * request is an intent to that service with the internal cancel-all flag set to true. The two
 * checks run independently, so either, both or neither service may be told to cancel, and the
 * order is PdfConvertService first.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

internal class ConvertFilesCancelAllAction : Function1<Activity, Unit> {

    override fun invoke(activity: Activity) {
        val cls = PdfConvertService::class.java
        val clsName = cls.name

        // Only services that are running in the foreground or tied to a notification are told to cancel
        if (NotificationService.foregroundServices.contains(clsName) || NotificationService.serviceClassById.values.contains(clsName))
            activity.startServiceSafely(AnkoInternals.createIntent(activity, cls, arrayOf(Pair("NotificationService:Internal:CANCEL_ALL", true))))

        val clsUpload = ConvertToPdfService::class.java
        val clsNameUpload = clsUpload.name

        if (NotificationService.foregroundServices.contains(clsNameUpload) || NotificationService.serviceClassById.values.contains(clsNameUpload))
            activity.startServiceSafely(AnkoInternals.createIntent(activity, clsUpload, arrayOf(Pair("NotificationService:Internal:CANCEL_ALL", true))))
    }
}
