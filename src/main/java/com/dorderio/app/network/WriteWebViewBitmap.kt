/*
 * Writes a whole WebView bitmap to the output prepared for the request and returns the file. The
 * output is a content URI or a plain file, and compression runs on the IO dispatcher.
 */
package com.dorderio.app.network

import android.graphics.Bitmap
import com.dorderio.app.model.Project
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

private suspend fun DownloadProjectService.writeWebViewBitmap(requestId: String, project: Project, format: Format, page: Int, titleOverride: String?, toExternalFile: Boolean, wholeWebViewBitmap: Bitmap, quality: String): File {
    Logger2.d("Client rendering WebView bitmap write")
    val (file, uri) = prepareOutput(requestId, project, format, page, titleOverride, toExternalFile)

    // When prepareOutput gives a uri, that uri is used; the file is opened directly only when uri
    // is null.
    val os: OutputStream = uri?.let {
        // If the resolver gives no stream, the write stops with a CancellationException.
        contentResolver?.openOutputStream(it) ?: throw CancellationException()
    } ?: FileOutputStream(file)

    withContext(ioDispatcher) {
        os.useSuspending {
            // PNG always uses quality 100. Other formats parse the quality string, e.g. "85" gives
            // 85, and a non-numeric string throws NumberFormatException.
            wholeWebViewBitmap.compress(format.compressFormat, if (format == Format.PNG) 100 else quality.toInt(), it)
        }
    }

    Logger2.d("Client rendering WebView bitmap write finished")

    // The file is returned even when the bytes went to the uri.
    return file
}
