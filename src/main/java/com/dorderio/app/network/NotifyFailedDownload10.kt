/*
 * Reports a failed download for one request, with the project title filled into the
 * failed_to_download_s string.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.core.base.getString
import com.dorderio.presentations.R

private suspend fun DownloadProjectService.notifyFailedDownload10(intent: Intent, requestId: String, project: Project) {
    // The request id fills the uri parameter of notifyResult.
    notifyResult(
            intent = intent,
            uri = requestId,
            title = getString(R.string.failed_to_download_s, project.title)
    )
}
