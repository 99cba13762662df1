/*
 * Shows a download-failure notification for one export, passing the exported URL as both the first
 * and third arguments.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

fun conversionDownloadFailureAction(exportedUrl:String, targetFileName:String) {
    FileNotificationService.downloadNotifications.showDownloadFailure(exportedUrl, targetFileName, exportedUrl)
}
