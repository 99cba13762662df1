/*
 * Response callback that marks the activity as a duplicate and refreshes its page count. If
 * isSavedFlag is not set, it also refetches the project with false as the first argument and then
 * saves.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignRemoved(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {
        activity.isDuplicate = true

        activity.updatePageCount()

        if (!activity.isSavedFlag)
            activity.refetchProject2(false) {
                activity.isDuplicate = true
                activity.save("after project.design.removed and refetching project", true)
            }
    }
}
