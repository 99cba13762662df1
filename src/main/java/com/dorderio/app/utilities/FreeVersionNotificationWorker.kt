/*
 * WorkManager job that either posts a notification offering the free version or only records an
 * analytics event. If activityStops is below 1, it posts a notification on a marketing channel
 * whose tap opens AppReopenActivity with REDIRECT_TO_FREE_VERSION set. Otherwise it logs a
 * redirect event. cancel stops unique work named after the class's simple name and removes the
 * posted notification. doWork always returns success, so WorkManager never retries it.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.core.base.activityStops
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.channel
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import org.jetbrains.anko.intentFor

class FreeVersionNotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        // Hash of the class name, used as notification id and request code
        private val notificationId = FreeVersionNotificationWorker::class.java.name.hashCode()

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(FreeVersionNotificationWorker::class.java.simpleName)
            // Removes a notification already posted by doWork, since both use the same id.
            context.withNotificationManager(makeWaitLonger = true) { cancel(notificationId) }
        }
    }

    override fun doWork(): Result {
        if (activityStops < 1) {
            applicationContext.withNotificationManager(makeWaitLonger = false) {
                val channelId = channel("5.priority", R.string.marketing.getTextResource())
                val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setColor(applicationContext.getAccentOrCustomColor())
                    .setContentTitle(R.string.no_need_to_pay.getTextResource())
                    .setContentText(R.string.tap_to_use_free_version_without_subscribing.getTextResource())
                val intent = applicationContext.intentFor<AppReopenActivity>(
                    "REDIRECT_TO_FREE_VERSION" to true
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The same id serves as notification id and PendingIntent request code, so a later
                // run replaces the posted notification instead of adding one. The flag argument is
                // FLAG_IMMUTABLE above API 30, where a mutability flag is required, and 0 on older
                // versions.
                notify(
                    notificationId,
                    notificationBuilder
                        .setContentIntent(
                            PendingIntent.getActivity(
                                applicationContext,
                                notificationId,
                                intent,
                                if (Build.VERSION.SDK_INT > 30)
                                    PendingIntent.FLAG_IMMUTABLE else
                                    0
                            )
                        )
                        .setAutoCancel(true)
                        .build()
                )
                Analytics.logEvent("Showed free version offer", true, true)
            }
        } else {
            Analytics.logEvent("Redirected to free version", true, true)
        }

        return Result.success()
    }
}
