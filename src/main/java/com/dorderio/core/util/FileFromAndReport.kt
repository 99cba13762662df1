/*
 * Resolves a file and a destination from the intent's URI by calling fileFrom inside withContext,
 * so the caller suspends until that lookup is done, then passes both to the callback with the
 * context as its receiver. If the callback throws, the error is logged, a toast is shown, and the
 * callback runs once more with nulls.
 */
package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Call
import com.dorderio.core.R.string as StringRes

internal suspend inline fun fileFromAndReport(
    context: Context,
    intent: Intent,
    tempContentUriFolder: File,
    useContentUriOnly: Boolean,
    overwriteExistingFile: Boolean,
    noinline onDocumentNameFound: Any?.(name: String) -> Unit,
    noinline onExtensionFound: Any?.(extension: String) -> Unit,
    downloadFolder: File,
    noinline onHeavyProcessing: Any?.(call: Call) -> Unit,
    callback: Any?.(
        file: File?,
        destination: String?
    ) -> Unit
) {
    val uri = intent.getUriFromIntent()
    val (file, destination) = withContext(ioDispatcher) {
        context.fileFrom(
            uri,
            onHeavyProcessing,
            onExtensionFound,
            useContentUriOnly,
            downloadFolder,
            tempContentUriFolder,
            onDocumentNameFound,
            overwriteExistingFile, intent
        )
    }

    var failed = false
    try {
        callback.invoke(context, file, destination)
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops, while any other throwable marks
        // the run as failed.
        if (e is CancellationException) throw e
        else logThrowable(6, e)
        failed = true
    }

    if (failed) {
        context.showToast(StringRes.terrible_failure)
        callback.invoke(context, null, null)
    }
}
