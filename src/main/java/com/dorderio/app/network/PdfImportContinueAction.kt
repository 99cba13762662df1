/*
 * Adds a Continue action with a send icon to a notification builder, opening the given pending
 * intent when tapped.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.core.util.addAction
import com.dorderio.presentations.R

class PdfImportContinueAction(
    private val contentIntent: PendingIntent
) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(builder: NotificationCompat.Builder) {
        builder
            .addAction(
                R.drawable.ic_send_24dp,
                R.string.action_continue,
                contentIntent
            )
    }
}
