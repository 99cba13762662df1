/*
 * Shows the editor's progress dialog, with the downloading message only when a Call is given, and
 * cancels that Call if the dialog is dismissed.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R
import okhttp3.Call

class DownloadProgressCallback(private val activity: DesignEditorActivity) : (Call?) -> Unit {

    override fun invoke(call: Call?) {
        activity.showProgressDialog(
            R.string.this_may_take_a_while,
            if (call != null) R.string.downloading_file else R.string.processing
        )
        activity.progressDialog?.setOnDismissListener {
            call?.cancel()
        }
    }

}
