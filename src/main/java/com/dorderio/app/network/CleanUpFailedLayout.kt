/*
 * Deletes the partial PDF output, asks the service to retry rendering on the server, then reports
 * a null file to the callback.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.deleteContent
import java.io.File

internal suspend fun cleanUpFailedLayout(
        service: DownloadProjectService,
        pdfFile: File,
        externalUri: Uri?,
        intent: Intent,
        callback: suspend (File?) -> Unit
) {
    externalUri.deleteContent(service.contentResolver, pdfFile)
    service.retryOnServer(intent)
    callback(null)
}
