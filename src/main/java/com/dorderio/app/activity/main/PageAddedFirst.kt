/*
 * Response callback that sets applyingVersion and marks the shared pageAdded flag. ProjectFetched,
 * which holds the same reference, later reads this flag to hide the page-order progress.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class PageAddedFirst(private val activity: DesignEditorActivity, private val pageAdded: Ref.BooleanRef) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {
        activity.applyingVersion = true
        pageAdded.element = true
    }
}
