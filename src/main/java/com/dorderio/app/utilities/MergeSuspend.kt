package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.withContextCatching
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Opens the PDFs of all [projects] in parallel, merges the usable ones into one file and passes it to [callback] on
 * the main thread.
 */
internal suspend fun CoroutineScope.mergeSuspend(projects: Collection<Project>, name : String, context : Context, callback : suspend (File?) -> Unit): Unit {
    // The original count is passed on, since unusable projects are filtered out below.
    val numProjects = projects.size

    val asyncPdfDocuments = projects.map {
        // Each project opens concurrently in this scope; a thrown failure cancels the whole scope.
        async {
            mergedPdfSuspend(context, it)
        }
    }

    val pdfDocuments = asyncPdfDocuments.mapNotNull {
        it.await()
    }

    // Merging runs on IO; an exception becomes a null file rather than propagating.
    val mergedFile = withContextCatching(ioDispatcher) {
        mergeDocuments(pdfDocuments, numProjects, name)
    }

    // The callback always runs on main, with null on failure.
    withContext(mainDispatcher) {
        mergeCallbackSuspend(callback, mergedFile)
    }
}
