package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class EditorPageSavedUnchanged(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            // Passes false to onPageSaved; EditorPageSavedWithChanges is the same but passes true.
            activity.onPageSaved(false)
        }
    }
