package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.CompletionSignal
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.startServiceSafely
import com.onesignal.OneSignal
import org.jetbrains.anko.intentFor

/**
 * Dismiss handler: marks any pending wait done, or cancels the notification, then runs the click
 * action.
 */
internal class CancelNotificationAction(val pending: CompletionSignal?, val status: ConversionStatus, val point: PdfEditingEntryPoint, val onActionClick: ((ToolbarActivity) -> Unit)?) : () -> Unit {
            override fun invoke() {
                pending?.done = true

                // Without a pending signal, the notification itself has to be cleared; id 0 means
                // none.
                if (pending == null) {
                    status.notificationId.takeIf { it != 0 }?.let { id ->
                        OneSignal.removeNotification(id)

                        point.toolbarActivity?.let { activity ->
                            val serviceName = PdfImportService::class.java.name

                            // A running service has to cancel the notification itself
                            if (serviceName in NotificationService.foregroundServices || NotificationService.serviceClassById[id] == serviceName)
                                // The service is asked by intent because it owns the notification
                                // while running.
                                activity.startServiceSafely(activity.intentFor<PdfImportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to id))
                            else
                                activity.launchCatchingAll { NotificationService.cancelNotification(activity, id) }
                        }
                    }
                }

                // The action runs only when there is no fragment or it is still alive.
                val fragment = point.screenFragment

                if (fragment == null || Logger2.isAlive(fragment))
                    point.toolbarActivity?.let { activity -> onActionClick?.invoke(activity) }
            }
        }
