/*
 * Runs fillPagesBody on ioDispatcher with the format and size repositories held by Dorderio, and
 * suspends the caller until it returns.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Project
import com.dorderio.core.util.ioDispatcher
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

private suspend fun fillPagesUnderMutex(
    context: Context,
    project: Project,
    downloadIfMissing: Boolean,
    connection: HttpURLConnection?,
    scope: CoroutineScope,
    callback: suspend (Project) -> Unit
) {
    // withContext moves the body's work off the caller's dispatcher. The scope, the connection and
    // the callback pass through unchanged.
    withContext(ioDispatcher) {
        fillPagesBody(scope, Dorderio.formatsRepository, Dorderio.sizeRepository, false, context, project, downloadIfMissing, connection, callback)
    }
}
