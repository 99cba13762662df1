/*
 * Forwards a finished download to OnDownload.showDownloaded, passing the project title only when
 * the presented paths still contain the original download path, and null otherwise.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.model.Folder

fun executeNotify(
    context: Context,
    downloadId: Long?,
    url: String,
    path: String,
    paths: List<String>,
    download: OnDownload,
    sharing: Boolean,
    projectFolder: Folder?
) {
    OnDownload.showDownloaded(
        context,
        downloadId,
        url,
        path,
        paths,
        if (paths.contains(path)) download.project.title else null,
        sharing,
        download.printOrder,
        projectFolder
    )
}
