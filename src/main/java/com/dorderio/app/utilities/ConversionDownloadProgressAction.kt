/*
 * Shows download progress for an exported file and asks for zip extraction when the URL ends in
 * .zip or the format exports all pages.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

fun conversionDownloadProgressAction(exportedUrl:String, targetFileName:String, exportFormat: ExportFormat) {
    FileNotificationService.downloadNotifications.showDownloadProgress(
        exportedUrl,
        targetFileName,
        extractFromZip = exportedUrl.endsWith(".zip") || exportFormat.isExportedWithAllPages
    )
}
