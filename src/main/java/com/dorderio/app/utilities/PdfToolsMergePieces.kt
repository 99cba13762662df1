/*
 * Opens each file as a PDF in its own async task on the given scope, keeps those with pages,
 * merges them on the IO dispatcher, and passes the merged File or null to a callback on the main
 * dispatcher. Opening goes through a shared mutex, so files open one at a time.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.app.utilities.useSuspending
import com.dorderio.core.util.withContextCatching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File


private suspend fun mergeFilesInScope(
    scope: CoroutineScope,
    files: Collection<File>,
    name: String,
    context: Context,
    callback: suspend File?.() -> Unit
) {
    files
        .map { file ->
            scope.async {
                pdfFromFile(context, file)
            }
        }
        .mapNotNull { it.await() }
        .let { pdfs ->
            val result = withContextCatching(ioDispatcher) {
                mergePdfFiles(pdfs, files.size, name)
            }

            withContext(mainDispatcher) {
                callback(result)
            }
        }
}

private fun cancelledCallback(
    scope: CoroutineScope,
    callback: suspend File?.() -> Unit
): (t: Throwable?) -> Unit = { t ->
    t?.let {
        scope.launchOnMain {
            null.callback()
        }
    }
}

private suspend fun pdfFromFile(context: Context, file: File): PdfFile? {
    // The lock serializes openPdf even though each file has its own async task.
    val pdfDocument = mutex.withLock {
        openPdf(context, file, null)
    }

    return when {
        (pdfDocument?.pageCount() ?: 0) > 0 -> pdfDocument
        else -> {
            // An opened document with no pages is closed here because it is not returned.
            pdfDocument?.close()
            null
        }
    }
}

// The first document is merged with all the others and closed afterwards
private suspend fun mergePdfFiles(pdfs: Collection<PdfFile>, originalNumberOfFiles: Int, name: String): File? {
    // Merging only happens when every input opened: with 3 files and one empty, 2 != 3, so all are
    // closed and null is returned.
    if (pdfs.size != originalNumberOfFiles) {
        pdfs.forEach { it.close() }
        return null
    }

    return mergeDocuments(pdfs.toList(), originalNumberOfFiles, name)
}

private fun mergeResultHandler(
    activity: ToolbarActivity,
    projects: List<Project>,
    from: String
): (Int?) -> Unit = { result ->
    if (activity.dismissProgressDialog()) {
        // A non-null result shows the merge dialog; null shows an error. Neither runs unless the
        // progress dialog was dismissed.
        result?.let {
            ProjectDialogs.mergeDialog.show(activity, projects, from, true)
        } ?: activity.showErrorMessage()
    }
}
