/*
 * Handles a PDF-status notification action. With a pending signal it only marks it done; without
 * one it removes the status's OneSignal notification and cancels the import notification action.
 * Either way it then passes the toolbar activity to onActionClick.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.utilities.CompletionSignal
import com.dorderio.app.utilities.cancelPdfImportNotificationAction
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Logger2
import com.onesignal.OneSignal

internal class CancelNotificationAction(val pending: CompletionSignal?, val status: ConversionStatus, val point: PdfEditingEntryPoint, val onActionClick: ((ToolbarActivity) -> Unit)?) : () -> Unit {
            override fun invoke() {
                pending?.done = true

                if (pending == null) {
                    // A notificationId of 0 means there is nothing to remove, so both removal and
                    // cancelling are skipped.
                    status.notificationId.takeIf { it != 0 }?.let { id ->
                        OneSignal.removeNotification(id)

                        point.toolbarActivity?.let { activity -> cancelPdfImportNotificationAction(activity, status) }
                    }
                }

                val fragment = point.screenFragment

                // The click runs when there is no screen fragment, or when Logger2.isAlive accepts
                // the fragment; both paths also need a toolbar activity.
                if (fragment == null || Logger2.isAlive(fragment))
                    point.toolbarActivity?.let { activity -> onActionClick?.invoke(activity) }
            }
        }
