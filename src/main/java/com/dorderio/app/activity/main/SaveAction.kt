/*
 * Saves the current page through the editor bridge, tagged with an info string that says whether
 * the save was automatic and why. Before the call, a handler for the editor's 403 event is
 * registered. If that event fires, a silent sign-in runs, and on success the same save is sent
 * again; on failure an error toast is shown.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.cancelAllToasts
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

internal class SaveAction(
    private val activity: DesignEditorActivity,
    private val autoSave: Boolean,
    private val reason: String
) : () -> Unit {
    override fun invoke() {
        // With autoSave = true and reason "timer" this gives { 'info': 'auto save timer' }.
        val jsonParam = "{ 'info': '${if (autoSave) "auto save" else "save"} $reason' }"
        // When the editor reports a 403, sign in again silently and repeat the call
        activity.eventBus?.register("editor.page.403") { _, _, _ ->
            activity.silentSignInWithStoredCredentials("EDITOR page: save") { success, _ ->
                if (success)
                    activity.callEditorBridge(jsonParam, "save", "page")
                else
                    activity.cancelAllToasts {
                        activity.showToastMessage(getTextResource(R.string.terrible_failure) + "\n" + getTextResource(R.string.please_try_again_soon))
                    }
            }
        }
        // The handler is registered above before this call, so a 403 from this save is handled.
        activity.callEditorBridge(jsonParam, "save", "page")
    }
}
