/*
 * Captures one progress value and step label together with the download's shared state, so that a
 * later invoke forwards all of it to the service's reportProgress. The Ref holders are mutable
 * boxes, so reportProgress reads the values they hold at invoke time, while renderingProgress and
 * step stay fixed from construction.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import kotlin.jvm.internal.Ref

class ShowProgressAction(
    private val service: DownloadProjectService,
    private val renderingProgress: Float,
        private val step: String,
        private val requestId: String,
        private val loadedSvgs: Ref.BooleanRef,
        private val svgDataForPage: Map<Long, SvgData>,
        private val pages: IntArray,
        private val fontSources: Ref.IntRef,
        private val waitingFonts: Ref.IntRef,
        private val imageUrlsToReplace: Ref.IntRef,
        private val waitingUrlReplacements: Ref.IntRef,
        private val inProgressSnackbarWasShown: Ref.BooleanRef,
        private val progressUpdated: BooleanArray,
        private val project: Project
) {
    operator fun invoke() {
        // This call follows reportProgress's parameter order, which puts renderingProgress and
        // step last, unlike the constructor.
        service.reportProgress(
                requestId,
                loadedSvgs,
                svgDataForPage,
                pages,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                project,
                renderingProgress,
                step
        )
    }
}
