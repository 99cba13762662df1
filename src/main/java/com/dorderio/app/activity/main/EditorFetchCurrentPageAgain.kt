/*
 * Ignores all three callback arguments and asks the activity to fetch the current page again,
 * passing true.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class EditorFetchCurrentPageAgain(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<org.json.JSONObject?, org.json.JSONArray?, String?, Unit> {
    override fun invoke(p1: org.json.JSONObject?, p2: org.json.JSONArray?, p3: String?) {
        activity.fetchCurrentPage(true)
    }
}
