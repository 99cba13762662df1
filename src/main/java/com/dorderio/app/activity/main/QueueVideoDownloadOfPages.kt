/*
 * Queues a video export of the loaded project's pages with the given format, quality and target
 * package. When no project is loaded, it shows the project error instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.Format
import com.dorderio.app.utilities.showProjectError

private class QueueVideoDownloadOfPages(
    private val activity: DesignEditorActivity,
    private val exportFormat: Format,
    private val pageIndices: ArrayList<Int>?,
    private val quality: String,
    private val shareToPackage: String
) : () -> Unit {
    override fun invoke() {
        activity.project?.let {
            // A null pageIndices means every page, so three pages give 0, 1, 2.
            activity.queueVideoDownload(exportFormat, pageIndices ?: it.pages.indices.toMutableList(), quality, shareToPackage)
        } ?: activity.showProjectError()
    }
}
