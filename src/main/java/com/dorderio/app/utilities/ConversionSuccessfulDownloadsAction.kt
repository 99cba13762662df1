/*
 * Reports successful downloads in one progress notification, with the URLs and the file names each
 * joined by ", " in the map's iteration order.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

fun conversionSuccessfulDownloadsAction(successfulDownloads:Map<String, String>) {
    FileNotificationService.downloadNotifications.showDownloadProgress(
        successfulDownloads.keys.joinToString(),
        successfulDownloads.values.joinToString()
    )
}
