/*
 * Acts on the outcome of filling a project's pages. A project with printable pages is passed on
 * and then saved. A filled project without printable pages yields null, and so does no project
 * when downloading is not allowed. With downloading allowed and nothing filled, it downloads
 * progressively unless an activity exists and fillPagesDownloadOrEmpty returns false; in that case
 * printing is reported unavailable.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProject
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showCompat
import com.dorderio.presentations.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection

internal suspend fun fillPagesWorker(
    scope: CoroutineScope,
    callback: suspend (Project?) -> Unit,
    context: Context,
    downloadIfMissing: Boolean,
    p: Project,
    connection: HttpURLConnection,
    filledProject: Project?
) {
    when {
        filledProject != null && filledProject.printablePageCount > 0 -> {
            scope.launch { connection.disconnect() }

            // The callback runs before updateProject saves the filled project.
            callback(filledProject)

            context.updateProject(filledProject)
        }
        // This branch is reached with a printable page count of zero or below.
        filledProject != null -> {
            scope.launch { connection.disconnect() }

            if (downloadIfMissing)
                context.alertCompat(R.string.unsupported_file_format, R.string.unable_to_read_selected_pdf) {}.showCompat()

            fillPagesCallbackNull(callback)
        }
        downloadIfMissing -> {
            // Without an activity the download check is skipped, and the connection stays open for
            // the download.
            if (context.getActivity() == null || withContext(defaultDispatcher) { fillPagesDownloadOrEmpty(context) }) {
                withContext(ioDispatcher) { fillPagesProgressiveAndRefreshUris(context, p, connection, callback) }
            } else {
                scope.launch { connection.disconnect() }
                fillPagesPrintUnavailable(context, callback, p)
            }
        }
        else -> {
            scope.launch { connection.disconnect() }

            fillPagesCallbackNull(callback)
        }
    }
}
