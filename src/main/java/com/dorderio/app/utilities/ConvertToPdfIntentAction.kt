/*
 * Starts the PDF conversion service for a file already marked as converted, passing the format
 * ordinal, URL, folder and output name as intent extras.
 */
package com.dorderio.app.utilities

import android.content.Context

import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.core.util.startServiceSafely

import org.jetbrains.anko.intentFor

fun convertToPdfIntentAction(context:Context, convertFormat: ConvertToPdfService.Format, targetUrl:String, folderId:Long, sourceName:String) {
    // Appends .pdf unless the name already ends with it in any case, so "Report.PDF" stays as is
    // and "report" becomes "report.pdf".
    val targetFileName = sourceName.let { if (it.endsWith(".pdf", true)) it else "$it.pdf" }
    context.startServiceSafely(context.intentFor<ConvertToPdfService>(
        "index" to convertFormat.ordinal,
        "item" to targetUrl,
        "argFolderId" to folderId,
        "text" to targetFileName,
        "already_converted" to true
    ).setData(null))
}
