/*
 * Reports several failed downloads in one failure notification, joining the URLs and the file
 * names into comma-separated strings.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

fun conversionFailedDownloadsAction(failedDownloads:Map<String, String>) {
    FileNotificationService.downloadNotifications.showDownloadFailure(
        failedDownloads.keys.joinToString(),
        failedDownloads.values.joinToString(),
        failedDownloads.keys.joinToString()
    )
}
