/*
 * Deletes the partial PDF output and reports a null file to the callback; unlike the failure path,
 * it requests no server retry.
 */
package com.dorderio.app.network

import android.net.Uri
import com.dorderio.core.util.deleteContent
import java.io.File

internal suspend fun cleanUpCancelledLayout(
        service: DownloadProjectService,
        pdfFile: File,
        externalUri: Uri?,
        callback: suspend (File?) -> Unit
) {
    externalUri.deleteContent(service.contentResolver, pdfFile)
    callback(null)
}
