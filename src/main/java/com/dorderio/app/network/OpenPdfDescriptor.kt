/*
 * Opens a read-write descriptor for the PDF output, logging around the open. With an external URI
 * it goes through the content resolver and can be aborted by the service's cancellation signal;
 * otherwise it opens the local file.
 */
package com.dorderio.app.network

import android.net.Uri
import android.os.ParcelFileDescriptor
import com.dorderio.core.util.Logger2
import java.io.File

internal fun openPdfDescriptor(
        externalUri: Uri?,
        service: DownloadProjectService,
        pdfFile: File
): ParcelFileDescriptor? {
    Logger2.d("Client rendering WebView PDF printing layout finished")

    return if (externalUri != null) {
        service.contentResolver.openFileDescriptor(externalUri, "rw", service.cancellationSignal)
    } else {
        // createNewFile does nothing if the file exists; without MODE_CREATE, open would throw on
        // a missing file.
        pdfFile.createNewFile()
        ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_WRITE)
    }.also {
        Logger2.d("Client rendering WebView PDF printing write start")
    }
}
