/*
 * Logs an analytics event and then reloads the editor's project from the given URL, passing true.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Analytics

internal class ReloadEditorSilently(private val activity: DesignEditorActivity, private val passedInUrl: String) : () -> Unit {
    override fun invoke() {
        Analytics.logEvent("Reloading editor silent", true, true)
        activity.loadProject(passedInUrl, true)
    }
}
