package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Margins
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.core.util.startServiceSafely

/**
 * Saves page [page] (counted from 1) of [project] as a JPG of [width] by [height] [unit], with
 * [bleed] [unit] on each side, through the download service (GUESS: JPG, as the editor's export sheet saves pages).
 */
fun DesignEditorActivity.downloadPage(project: Project, page: Int, width: Float, height: Float, bleed: Float, unit: String) {
    val intent = DownloadProjectService.createIntent(this, project, Format.JPG, Format.JPG.defaultQuality, false, intArrayOf(page - 1))
        .putExtra("width", toPixels(unit, width))
        .putExtra("height", toPixels(unit, height))
    val margin = bleed.toDouble()
    DownloadProjectService.setBleed(intent, Margins(margin, margin, margin, margin, unit))
    startServiceSafely(intent)
}
