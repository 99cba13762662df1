/*
 * Starts reportDownloadFailure in a new coroutine on the process lifecycle scope, so
 * non-suspending code can trigger it. The returned Job is not awaited.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Project
import java.net.HttpURLConnection
import kotlinx.coroutines.launch

private fun launchDownloadFailureReport(
    existingConnection: HttpURLConnection?,
    context: Context,
    project: Project,
    callback: suspend (Project) -> Unit
) = ProcessLifecycleOwner.get().lifecycleScope.launch {
    reportDownloadFailure(existingConnection, context, project, callback)
}
