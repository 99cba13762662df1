/*
 * Marks a download as started: it shows a progress dialog and attaches a dismiss listener built
 * from the running call.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import okhttp3.Call

private class FileDownloadStarted(private val heavyProcessing: Ref.BooleanRef) : (ToolbarActivity, Call) -> Unit {
    override fun invoke(activity: ToolbarActivity, call: Call) {
        // Makes logRawPdfCancelled report cancelled_download.
        heavyProcessing.element = true
        activity.showProgressDialog(R.string.this_may_take_a_while, R.string.downloading_file)
        activity.progressDialog?.setOnDismissListener(CallDismissListener(call))
    }
}
