/*
 * Launches a coroutine that tells the user the PDF could not be read and offers to download a
 * fresh copy. The retrying flag is created here and passed both to the dialog's retry action,
 * which sets it, and to the dismiss listener. When no activity is found, or the dialog call
 * returns null, the callback gets null straight away.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.showAlertDialog
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.showDownloadFailureDialog(context: Context, project: Project, callback: suspend (Project?) -> Unit) = launch {
    // It is a shared box rather than a local var, so both handler objects see the same flag. It
    // starts as false.
    val retrying = Ref.BooleanRef()

    // Without an activity there is nothing to host the dialog
    if (getActivity(context) == null)
        return@launch runDownloadFailureCallback(callback)

    // The dismiss listener is attached only when a dialog comes back. The elvis branch handles the
    // null result.
    showAlertDialog(
        context.alertCompatMessage(
            "${getTextResource(R.string.file_was_moved_removed_or_renamed)}\n\n${getTextResource(R.string.to_fix_this_please_download_a_copy_from_the_server)}",
            getTextResource(R.string.unable_to_read_selected_pdf),
            DownloadFailureDialogLambda(retrying, context, project, callback)
        )
    )?.setOnDismissListener(DownloadDismissListener(retrying, this@showDownloadFailureDialog, callback))
        ?: runDownloadFailureCallback(callback) // the dialog could not be shown
}
