/*
 * Builds a failure callback for image loading.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.core.base.getString
import com.dorderio.presentations.R

/**
 * Nothing is notified when this runs; the failed-download result is posted only when the returned
 * lambda is invoked.
 */
private fun DownloadProjectService.onImageLoadedFailure(intent: Intent, requestId: String, project: Project): () -> Unit = {
    notifyResult(
        intent = intent,
        uri = requestId,
        title = getString(R.string.failed_to_download_s, project.title)
    )
}
