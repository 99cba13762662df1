/*
 * Adds a Replace missing fonts action with a PDF icon to a notification builder, opening the given
 * pending intent.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.core.util.addAction
import com.dorderio.presentations.R

class PdfImportReplaceFontsAction(
    private val contentIntent: PendingIntent
) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(builder: NotificationCompat.Builder) {
        builder
            .addAction(
                R.drawable.ic_picture_as_pdf_24dp,
                R.string.replace_missing_fonts,
                contentIntent
            )
    }
}
