/*
 * Waits a fixed time, then shows zero progress for the request if SVG loading is still unfinished,
 * and passes all the shared render state through to showProgress.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

private suspend fun DownloadProjectService.showInProgressSnackbar(requestId: String, svgDataForPage: MutableMap<Long, SvgData>, pages: IntArray, fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef, loadedSvgs: Ref.BooleanRef, inProgressSnackbarWasShown: Ref.BooleanRef, progressUpdated: BooleanArray, project: Project) {
    // A two-second wait means loads that finish quickly never show the indicator, and cancelling
    // the coroutine during the wait skips the check.
    delay(2000L)
    // loadedSvgs is a shared Ref, so it is read after the delay and sees any updates made in the
    // meantime.
    if (!loadedSvgs.element) {
        showProgress(progress = 0f, requestId, trackingAction = "show in-progress snackbar", loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project)
    }
}
