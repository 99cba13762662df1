/*
 * Clears pendingPageMove on any error, then runs andDo on the main thread unless the preview was
 * cancelled.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.launchOnMain
import java.util.concurrent.CancellationException

fun DesignEditorActivity.onPreviewFinished(e: Throwable?, andDo: () -> Unit) {
    if (e != null)
        pendingPageMove = null

    // A null error also passes this check, so success runs andDo.
    if (e !is CancellationException)
        launchOnMain(lifecycleScope) {
            andDo()
        }
}
