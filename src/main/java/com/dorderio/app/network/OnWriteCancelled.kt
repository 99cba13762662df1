/*
 * Handles a cancelled PDF write by removing any partial output at the external URI or local file,
 * then reporting no file.
 */
package com.dorderio.app.network

import android.net.Uri
import android.print.PrintDocumentAdapter
import com.dorderio.core.util.deleteContent
import java.io.File

suspend fun PrintDocumentAdapter.WriteResultCallback.onWriteCancelled(
    service: DownloadProjectService,
    pdfFile: File?,
    externalUri: Uri?,
    callback: suspend (File?) -> Unit
) {
    externalUri.deleteContent(service.contentResolver, pdfFile)
    callback(null)
}
