package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.mainDispatcher
import com.dorderio.presentations.R
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext

// Call forms of Context.fillPages (PdfToolsImportAndConversion.kt): reads the project's pages from its file in the
// background (fetching the file first when it is missing) and hands back the filled project, or
// null when that failed.

fun Context.fillPagesAsync(
    project: Project,
    refresh: Boolean = false,
    connection: HttpURLConnection? = null,
    onDone: (suspend (Project?) -> Unit)?
) = fillPages(project, refresh, connection, onDone = onDone)

/** [retry] reads the file again; the result goes to [callback] (or [reload]). */
fun fillPagesAsync(
    context: Context,
    project: Project,
    retry: Boolean = false,
    reload: (suspend (Project?) -> Unit)? = null,
    callback: (suspend (Project?) -> Unit)? = reload
) = context.fillPages(project, retry, onDone = callback)

fun Project.fillPagesAsync(
    context: Context,
    downloadUrl: Boolean = false,
    connection: HttpURLConnection? = null,
    fileExists: (suspend (Project?) -> Unit)?
) = context.fillPages(this, downloadUrl, connection, onDone = fileExists)

/** Reads a PDF project's pages from its file on the device, under a progress dialog when [showProgress]; [callback] gets the filled project. */
fun Context.fillPdfPages(project: Project, showProgress: Boolean, callback: suspend (Project) -> Unit) {
    val activity = this as? ToolbarActivity
    if (showProgress) activity?.showProgressDialog(R.string.loading)

    fillPages(project, false) { filled ->
        withContext(mainDispatcher) {
            if (showProgress) activity?.dismissProgressDialog()
            filled?.let { callback(it) }
        }
    }
}
