/*
 * Starts filling a project's pages or finishes at once. A raw PDF that has no pages or is not
 * print-ready is filled into a cache folder keyed by the project's hash code, and the result goes
 * to fillPagesWorker. Filling needs billing initialized with sizes loaded, or an earlier formats
 * fetch that failed. Otherwise formats are fetched and fillPagesIfNeeded is called with the
 * failure flag. Other projects skip filling.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Project
import com.dorderio.app.model.SizeRepository
import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection

internal suspend fun fillPagesStart(
    scope: CoroutineScope,
    sizeRepository: SizeRepository,
    formatsRepository: FormatsRepository,
    failedToFetchFormats: Boolean,
    callback: suspend (Project?) -> Unit,
    context: Context,
    downloadIfMissing: Boolean,
    p: Project,
    connection: HttpURLConnection
) {
    if (p.isRawPdf && (p.pages.isEmpty() || !p.isPrintReady)) {
        // Because && binds before ||, a failed formats fetch is enough on its own to proceed.
        if (Dorderio.subscriptionManager.billingInitialized && sizeRepository.sizes.isNotEmpty() || failedToFetchFormats) {
            val folder = File(cacheDir, "temp_content_uri_folder" + File.separator + p.hashCode())
            folder.mkdirs()
            context.fillPages(p, true, folder) {
                fillPagesWorker(scope, callback, context, downloadIfMissing, p, connection, it)
            }
        } else {
            // Fetch the formats first, then try again knowing whether that failed
            if (formatsRepository.formats.isNotEmpty() && sizeRepository.sizes.isNotEmpty()) {
                val result = formatsRepository.fetchFormats("dorderio")
                context.fillPagesIfNeeded(p, downloadIfMissing, connection, scope, !result.success, callback)
            } else {
                // Here failure also covers a fetch that succeeds but leaves formats or sizes
                // empty.
                val result = formatsRepository.fetchFormats()
                context.fillPagesIfNeeded(
                    p, downloadIfMissing, connection, scope,
                    !(result.success && formatsRepository.formats.isNotEmpty() && sizeRepository.sizes.isNotEmpty()),
                    callback
                )
            }
        }
    } else {
        // The disconnect is launched and not awaited, so finishing does not wait for it.
        scope.launch { connection.disconnect() }

        withContext(mainDispatcher) { fillPagesFinish(callback, p) }
    }
}
