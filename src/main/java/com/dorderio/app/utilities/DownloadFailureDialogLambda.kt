/*
 * Sets up the failure dialog's builder by wiring a retry action labelled download and a no-op
 * cancel action. The shared retrying flag, the project and the callback are passed through to the
 * retry.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class DownloadFailureDialogLambda(private val retrying: Ref.BooleanRef, private val context: Context, private val project: Project, private val callback: suspend (Project?) -> Unit) : (AlertBuilder<out AlertDialog>) -> Unit {

    override fun invoke(alertBuilder: AlertBuilder<out AlertDialog>) {
        with(alertBuilder) {
            // The builder itself is passed to the retry action so its result handler can use it.
            d(R.string.download, DownloadFailureRetryLambda(retrying, context, project, alertBuilder, callback))

            b(android.R.string.cancel, DownloadFailureCancelLambda)
        }
    }

}
