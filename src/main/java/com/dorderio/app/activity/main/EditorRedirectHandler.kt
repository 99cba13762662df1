/*
 * Leaves the editor for a redirect target. It stores the navigation as pendingRedirect, skips the
 * next save, shows loading and then asks the editor to close.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.RedirectTarget

internal class EditorRedirectHandler(private val target: RedirectTarget, private val activity: DesignEditorActivity, private val id: String?, private val action: String?, private val event: Event) : (() -> Unit) {
    override fun invoke() {
        if (target == RedirectTarget.LOG_OUT)
            // Logging out also sets the global refresh flag.
            Dorderio.refreshRequested = true
        activity.pendingRedirect = { target.go(activity, id, action, fromEditor = true, project = event.project) }
        activity.skipNextSave = true
        activity.setLoading(true)
        activity.eventBus?.register("editor.page.403", SafeEditorCallAction(activity, "close", null, null))
        activity.callEditorBridge(null, null, "close")
    }
}
