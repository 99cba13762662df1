package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class EditorEventListener15(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            // Passes true to onPageSaved; listener 16 is the same but passes false.
            activity.onPageSaved(true)
        }
    }
