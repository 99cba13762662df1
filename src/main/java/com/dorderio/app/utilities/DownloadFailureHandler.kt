/*
 * Wraps a suspend callback that takes a possibly null Project so that each invocation hands it to
 * launchOnMain, using the lifecycle scope obtained from the alert builder.
 */
package com.dorderio.app.utilities

import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.core.util.getLifecycleScopeFor
import com.dorderio.core.util.launchOnMain
import org.jetbrains.anko.AlertBuilder

class DownloadFailureHandler(
    private val alertCompat: AlertBuilder<out AlertDialog>,
    private val callback: suspend (Project?) -> Unit
) : suspend (Project?) -> Unit {

    override suspend fun invoke(project: Project?) {
        launchOnMain(alertCompat.getLifecycleScopeFor()) { callback(project) }
    }
}
