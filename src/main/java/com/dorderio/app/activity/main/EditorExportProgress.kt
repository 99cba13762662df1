/*
 * Updates the progress bar of the notification builder held in errorNotification for the export at
 * the head of the queue, and re-posts it under that export's notification id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.NotificationService
import com.dorderio.core.util.withNotificationManager
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class EditorExportProgress(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit>  {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            val progress = p0?.optDouble("progress", 0.0) ?: 0.0
            val export = activity.pendingExports.peek()

            if (progress > 0.0 && export != null) {
                val notificationId = NotificationService.getNotificationId(export.toString())
                // A fraction such as 0.374 becomes 37 of 100. Nothing is posted when progress is
                // zero or missing, the queue is empty, or no builder is held.
                activity.errorNotification?.setProgress(100, (progress * 100).roundToInt(), false)?.let { _ ->
                    activity.withNotificationManager { notificationManager ->
                        activity.errorNotification?.build()?.let { notificationManager.notify(notificationId, it) }
                    }
                }
            }


        }
    }
