/*
 * Handles the reply to a link request: a 200 or handled response with a result stores it as
 * viewerUrl and passes the project to updateProject, while other replies are logged as an
 * exception. If the progress dialog was still open, url and title are copied to the clipboard, or
 * a generic error shows when no result came back.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.copyToClipboard
import com.dorderio.presentations.R
import java.lang.ref.WeakReference

internal fun Project.copyLinkToClipboardResult(activityRef: WeakReference<ToolbarActivity>, response: ApiResponse<String>) {
    val result = response.result

    if (response.code == 200 || response.isHandled) {
        // Success
        if (result != null) {
            viewerUrl = result
            activityRef.get().updateProject(this)
        }
    } else
        Logger2.logException(Exception("Failed to generate private link for pid: $encodedId, status: ${response.code}, result: $result"))

    // The activity is only weakly held and may be gone by now; then neither the copy nor the error
    // happens.
    val activity = activityRef.get()

    if (activity?.dismissProgressDialog() == true) // Only act if the progress dialog was still showing
        if (result != null)
            activityRef.get()?.copyToClipboard(
                url,
                title,
                R.string.project_link_copied_to_clipboard,
                R.string.error,
                null
            )
        else
            activityRef.get().showGenericError()
}
