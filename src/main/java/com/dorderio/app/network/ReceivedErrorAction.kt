/*
 * Runs deferred through runOnUi: an unrecoverable error calls retryOnServer with the intent, and
 * any other error calls notifyResult with a failed-to-download message naming the project.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.core.base.getString
import com.dorderio.presentations.R

class ReceivedErrorAction(
    val unrecoverable: Boolean,
    val service: DownloadProjectService,
    val intent: Intent,
    val requestId: String,
    val project: Project
) : () -> Unit {
    override fun invoke() {
        if (unrecoverable) {
            service.retryOnServer(intent)
        } else {
            service.notifyResult(intent, requestId, R.string.failed_to_download_s.getString(project.title))
        }
    }
}
