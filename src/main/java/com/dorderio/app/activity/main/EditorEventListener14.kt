/*
 * Callback that marks the design saved, starts runEditorLoaded in the activity's lifecycle
 * coroutine scope, dismisses any open dialog, clears the busy and current-page-saved flags, and
 * saves in the background when the activity is not resumed.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.dismissSafely
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class EditorEventListener14(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            activity.isSavedFlag = true

            activity.lifecycleScope.launch {
                activity.runEditorLoaded()
            }

            activity.currentDialog?.dismissSafely()

            activity.isBusy = false
            activity.isCurrentPageSaved = false

            if (!activity.isResumed)
                activity.saveInBackground()
        }
    }
