/*
 * Restarts a conversion for a status by starting one of two services, chosen by the
 * conversionToPdf flag. Each service gets the status's item id as "item" and, as "index", the
 * ordinal of the enum constant named by the export format.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

internal class ConvertFilesOpenConvertAction(private val status: ConversionStatus, private val conversionToPdf: Boolean) : Function1<Activity, Unit> {

    override fun invoke(activity: Activity) {
        val action = status.exportFormat

        // A status with no export format starts nothing.
        if (action != null) {
            if (conversionToPdf) {
                val cls = ConvertToPdfService::class.java
                // valueOf throws IllegalArgumentException if the stored name is not a
                // ConvertToPdfService.Format constant, and the ordinal sent depends on that enum's
                // declaration order.
                val intent = AnkoInternals.createIntent(activity, cls, arrayOf(Pair("index", ConvertToPdfService.Format.valueOf(action).ordinal), Pair("item", status.itemId)))
                // The data URI is set to null, so the item reaches the service only through the
                // extras.
                intent.data = null
                activity.startServiceSafely(intent)
            } else {
                val cls = PdfConvertService::class.java
                // Same lookup against PdfConvertService.Action, with the same throw on an unknown
                // name.
                val intent = AnkoInternals.createIntent(activity, cls, arrayOf(Pair("index", PdfConvertService.Action.valueOf(action).ordinal), Pair("item", status.itemId)))
                intent.data = null
                activity.startServiceSafely(intent)
            }
        }
    }
}
