/*
 * Reacts to a page move. When the editor has loaded, a page-change script is pending and no load
 * script is pending, it runs the script once, clears it from both the field and the intent extra,
 * and marks the project as a template. It saves first if not already saved. Every path ends by
 * fetching the current page.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.runDelayed
import org.json.JSONArray
import org.json.JSONObject

class EditorPageMovedTo(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            // Run the pending page change script once the editor has loaded
            if (activity.editorLoaded && activity.onPageChangedJs != null && activity.onEditorLoadedJs == null) {
                activity.editorWebView?.executeJs(activity.onPageChangedJs!!)
                activity.intent.removeExtra("argOnPageChangedJsStringToRun")
                activity.onPageChangedJs = null
                activity.isTemplate = true

                if (!activity.isSavedFlag) {
                    activity.applyingVersion = true
                    activity.save("on page.moveTo", true)
                    runDelayed(0) { activity.fetchCurrentPage(isCurrentPage = true) }
                } else {
                    activity.fetchCurrentPage(isCurrentPage = true)
                }
            } else {
                activity.fetchCurrentPage(isCurrentPage = true)
            }
        }
    }
