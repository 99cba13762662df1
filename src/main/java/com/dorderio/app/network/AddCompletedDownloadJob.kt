/*
 * Registers a finished file with the system download manager while holding OnDownload.mutex,
 * marking it media-scannable with a notification and using the file's length as its size.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import java.io.File
import kotlinx.coroutines.sync.withLock

suspend fun DownloadManager.addCompletedDownload(title: String, description: String, mimeType: String, desiredDestinationFile: File): Long {
    return OnDownload.mutex.withLock {
        (this as DownloadManager).addCompletedDownload(title, description, true, mimeType, desiredDestinationFile.path, desiredDestinationFile.length(), true)
    }
}
