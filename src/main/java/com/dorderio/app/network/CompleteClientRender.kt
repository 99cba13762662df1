/*
 * Finishes a client-side render by logging how long it took, then sends the produced file to
 * startDownloadOrShareDirectly, or hands the intent to retryOnServer when there is no file.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.PrintOrder
import com.dorderio.core.util.Logger2
import java.io.File

private suspend fun DownloadProjectService.completeClientRender(file: File?, startTimeMs: Long, intent: Intent, format: Format, shareToPackage: String?, printOrder: PrintOrder?, requestId: String) {
    // Elapsed milliseconds divided by 1000.0 gives fractional seconds, e.g. 2500 ms logs 2.5.
    Logger2.d("Client rendering completing download request after ${(System.currentTimeMillis() - startTimeMs) / 1_000.0} seconds")

    // A null file skips the download or share step entirely.
    if (file != null)
        startDownloadOrShareDirectly(intent, format, file.path, file.name, shareToPackage, printOrder, requestId, null)
    else
        retryOnServer(intent)
}
