package com.dorderio.app.utilities

import android.content.DialogInterface
import android.widget.CompoundButton
import com.dorderio.app.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import okhttp3.Call

/** Closing the progress dialog of a download ends the download's [call]. */
internal class CallDismissListener(private val call: Call) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        call.cancel()
    }
}

/** Keeps the font-rights checkbox's state in [confirmedAllRights]. */
internal class FontRightsCheckListener(private val confirmedAllRights: Ref.BooleanRef) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        confirmedAllRights.element = isChecked
    }
}

/**
 * The download-failure alert closed: unless the user chose to download again ([retrying]), the
 * failure is reported to [callback] with no project.
 */
internal class DownloadDismissListener(
    private val retrying: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val callback: suspend (Project?) -> Unit
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (!retrying.element)
            scope.launch { runDownloadFailureCallback(callback) }
    }
}
