/*
 * Forwards the JSON array, when present, as a cmdProcessShapes event posted with zero delay; a
 * null array posts nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import org.json.JSONArray
import org.json.JSONObject

object EditorProcessShapes : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            p1?.let {
                Event("cmdProcessShapes", it).postDelayed(0)
            }
        }
    }
