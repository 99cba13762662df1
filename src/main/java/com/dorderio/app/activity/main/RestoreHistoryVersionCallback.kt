/*
 * Dialog callback that advances the activity's history version counter and sends the snapshot to
 * the other activity's editor through the history restore bridge call. It then saves the counter
 * in user preferences.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.model.Page
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.setIntPref
import com.dorderio.core.util.logDebug

internal class RestoreHistoryVersionCallback(
    private val version: Int,
    private val activity: DesignEditorActivity,
    private val otherActivity: DesignEditorActivity,
    private val svg: String,
    private val page: Page
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        logDebug("Restoring version $version")
        activity.currentHistoryVersion++

        otherActivity.editorWebView?.callBridge("history", "restore", "\"$svg\"")

        val projectId = page.id

        val prefs = userPreferences

        // Saves the value after the increment, so a counter at 3 is stored as 4, under a key
        // suffixed with page.id.
        setIntPref(prefs, "prefsKeyLatestVersionStoredForId_$projectId", activity.currentHistoryVersion)
    }
}
