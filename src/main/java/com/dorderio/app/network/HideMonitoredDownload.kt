/*
 * Removes the notification whose key is the download id as text.
 */
package com.dorderio.app.network

fun DownloadMonitorService.hideMonitoredDownload(downloadId: Long) {
    hideNotification(downloadId.toString(), false)
}
