/*
 * Adds an upgrade-for-faster-processing button to a notification builder. Because it implements
 * the builder function type, it can be passed anywhere a builder callback is expected.
 */
package com.dorderio.app.network

import android.app.PendingIntent

import androidx.core.app.NotificationCompat

import com.dorderio.core.util.addAction
import com.dorderio.presentations.R

class Handle503UpgradeAction(
    private val upgradeIntent: PendingIntent
) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(builder: NotificationCompat.Builder) {
        with(builder) {
            addAction(
                R.drawable.ic_trending_up_24dp,
                R.string.upgrade_for_faster_processing,
                upgradeIntent
            )
        }
    }
}
