/*
 * Passes the caller's connection to manageConnection, skipping it when the connection is null, and
 * then shows the download failure for the project through the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.util.manageConnection
import java.net.HttpURLConnection

internal suspend fun reportDownloadFailure(
    existingConnection: HttpURLConnection?,
    context: Context,
    project: Project,
    callback: suspend (Project?) -> Unit
) {
    existingConnection?.manageConnection()

    showDownloadFailure(context, callback, project)
}
