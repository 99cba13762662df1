/*
 * Cancels the running background work for one kind of PDF task. The constructor flags choose the
 * kind. invoke picks one branch and calls cancelAll for each service class that branch covers.
 * cancelAll sends that service an intent with the internal cancel-all extra set to true, but only
 * if the service's class name is in NotificationService's foreground set or in the values of its
 * id-to-class map.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

class CancelServicesAction(
    private val isImport: Boolean,
    private val isConversion: Boolean,
    private val isExport: Boolean,
    private val isMerge: Boolean,
    private val isDownload: Boolean
) : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        // Only the first true flag in this order acts. With isImport and isExport both set, only
        // the import service is cancelled. With no flag set, nothing happens.
        when {
            isImport -> it.cancelAll<PdfImportService>(PdfImportService::class.java.name)
            isConversion -> {
                it.cancelAll<PdfConvertService>(PdfConvertService::class.java.name)
                it.cancelAll<ConvertToPdfService>(ConvertToPdfService::class.java.name)
            }
            isExport -> it.cancelAll<PdfExportService>(PdfExportService::class.java.name)
            isMerge -> it.cancelAll<PdfMergeService>(PdfMergeService::class.java.name)
            isDownload -> {
                // A download branch sends the cancel intent to both the merge service and the
                // download service.
                it.cancelAll<PdfMergeService>(PdfMergeService::class.java.name)
                it.cancelAll<DownloadProjectService>(DownloadProjectService::class.java.name)
            }
        }
    }

    private inline fun <reified T : Any> ToolbarActivity.cancelAll(serviceName: String) {
        // No intent goes to a service whose name appears in neither collection, so such a service
        // is not started just to receive a cancel.
        if (
            serviceName in NotificationService.foregroundServices ||
            serviceName in NotificationService.serviceClassById.values
        )
            startServiceSafely(AnkoInternals.createIntent(this, T::class.java, arrayOf("NotificationService:Internal:CANCEL_ALL" to true)))
    }
}
