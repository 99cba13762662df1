/*
 * Reads the editor's current history version through the web view and compares it with the version
 * stored in user preferences for the current page. A valid non-negative result is saved on the
 * activity. If the page has no unsaved edits, a stored version at least as new leads to a restore
 * offer, and otherwise the page is flagged. An unparsable or negative result is only logged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.parseIntOrNull

class CompareStoredHistoryVersionWithCurrentAction(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.editorWebView?.callEditorMethod(CompareHistoryErrorHandler(activity), "history", "current") {
            val currentVersion = it.trim().parseIntOrNull()

            // For a page without unsaved changes, offer to restore a locally stored version that may be newer
            if (currentVersion != null && currentVersion > -1) {
                activity.currentHistoryVersion = currentVersion
                // currentPage is 1-based, hence the -1; getOrNull yields null for an out-of-range
                // index.
                val page = activity.project?.pages?.getOrNull(activity.currentPage - 1)
                if (page == null || page.id !in activity.dirtyPages) {
                    // The preference key is per page ID; a missing entry or a null page yields -1,
                    // so nothing is restored.
                    val storedVersion = page?.run { getUserPreferences().getInt("prefsKeyLatestVersionStoredForId_$id", -1) } ?: -1

                    if (storedVersion > -1)
                        logDebug("Found stored version $storedVersion")

                    if (page == null)
                        logException(Exception("Unable to restore version for project ${activity.project} (ID ${activity.projectId} and ${activity.project?.pages?.size ?: 0} pages) and page ${activity.currentPage}, current page ID not found"))
                    else if (storedVersion + 1 > currentVersion) {
                        logDebug("Offering to restore version $storedVersion, could be newer than current $currentVersion")
                        activity.restoreHistoryVersion(storedVersion, page)
                    }
                    else {
                        activity.setPageFlagged(page, true)
                    }
                }
            } else {
                logWarning("Invalid current history version result: $it")
            }
        }
    }
}
