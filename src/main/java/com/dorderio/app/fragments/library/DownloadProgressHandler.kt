/*
 * Invoked with a download call: sets the shared flag, shows a progress dialog, and gives the flag
 * and the call to the dialog's dismiss listener.
 */
package com.dorderio.app.fragments.library

import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import okhttp3.Call

private class DownloadProgressHandler(
    private val heavyProcessing: Ref.BooleanRef,
    private val videos: BrandKitVideos
) : (Call) -> Unit {
    override fun invoke(call: Call) {
        heavyProcessing.element = true
        videos.showProgress(R.string.this_may_take_a_while, R.string.downloading_file)
        videos.progressDialog?.setOnDismissListener(DismissCancelListener(heavyProcessing, call))
    }
}
