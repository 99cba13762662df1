/*
 * Retry action for the failure dialog: it marks a retry as under way, then restarts page filling
 * for the project in retry mode.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class DownloadFailureRetryLambda(private val retrying: Ref.BooleanRef, private val context: Context, private val project: Project, private val alertBuilder: AlertBuilder<out AlertDialog>, private val callback: suspend (Project?) -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // The flag is set before the asynchronous page fill starts. The dismiss listener holds
        // this same box.
        retrying.element = true
        // Results pass through DownloadFailureHandler, which also receives the builder and the
        // original callback.
        fillPagesAsync(context, project, retry = true, callback = DownloadFailureHandler(alertBuilder, callback))
    }
}
