/*
 * Flags a long job as started and shows progress, labelled as downloading when a call is given and
 * as processing otherwise.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

internal class HeavyProcessingListener(
    private val heavyProcessing: Ref.BooleanRef,
    private val videoParts: VideoParts
) : (okhttp3.Call?) -> Unit {
    override fun invoke(e: okhttp3.Call?) {
        heavyProcessing.element = true
        videoParts.showProgress(
            R.string.this_may_take_a_while,
            if (e != null) R.string.downloading_file else R.string.processing
        )
        // Dismissing the dialog hands the flag and the call to PreviewTemplate.
        videoParts.progressDialog?.setOnDismissListener(PreviewTemplate(heavyProcessing, e))
    }
}
