/*
 * While printReview is set, stores the current elements and backgrounds in the saved fields,
 * replacing their prior values; otherwise it does nothing and ignores its arguments.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class EditorPrintReviewKeepElements(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            if (activity.printReview) {
                activity.savedElements = activity.currentElements
                activity.savedBackgrounds = activity.currentBackgrounds
            }
        }
    }
