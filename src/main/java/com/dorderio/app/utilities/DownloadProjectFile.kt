/*
 * Hands a nullable connection and an optional project callback to downloadFile, with the context's
 * pdfFolder as the first argument.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import java.net.HttpURLConnection

suspend fun HttpURLConnection?.downloadProjectFile(
    context: Context,
    project: Project?,
    onProject: (suspend (Project?) -> Unit)?
) = downloadFile(context.pdfFolder, project, this, context, onProject)
