/*
 * Handles a picked file once the permission result is known. The event data is the file's Uri, and
 * the entry point's format chooses the path. With a format, the file is logged as opened and sent
 * to ConvertToPdfService with the format's ordinal, the folder id and the Uri as intent data.
 * Without a format, it is logged as a PDF import and passed to importPdf.
 */
package com.dorderio.app.fragments.tour

import android.net.Uri
import com.dorderio.app.model.Event
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.mutex
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

class MainThreadEventAction(
    private val event: Event,
    private val entryPoint: PdfEditingEntryPoint
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        // The cast throws if the event data is not a Uri, null included.
        val uri = event.data as Uri
        val format = entryPoint.format

        if (format != null) {
            Analytics.logEvent("Open file", mapOf("via" to entryPoint.action, "extension" to "$format"))

            // Without a toolbar activity no service starts, but the open event has already been
            // logged.
            entryPoint.toolbarActivity?.let { activity ->
                activity.startServiceSafely(
                    AnkoInternals.createIntent(
                        activity,
                        ConvertToPdfService::class.java,
                        arrayOf(
                            "index" to format.ordinal,
                            "argFolderId" to entryPoint.folderId
                        )
                    ).setData(uri)
                )
            }
        } else {
            // The shared mutex is only read here, nothing gets locked
            if (granted) {
                mutex
            }
            if (!entryPoint.isRequestingPdfForEditing && granted) {
                mutex
            }

            // On this path the log call sits inside let, so nothing is logged when there is no
            // activity.
            entryPoint.toolbarActivity?.let { activity ->
                Analytics.logEvent("Import PDF", mapOf("via" to entryPoint.action))
                activity.importPdf(null, uri, null, entryPoint.folderId, null)
            }
        }
    }
}
