/*
 * Shows a loading dialog unless the rate-experience prompt is showing, then refetches the project.
 * After that it unloads the page, first fetching scheduled posts when a micro app is available and
 * designs were edited.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject

class EditorRefetchProjectThenUnload(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            if (!activity.isRateExperienceShown)
                activity.showProgressDialog(R.string.loading)

            activity.refetchProject2(true) {
                val hasMicroApp = hasAnyMicroAppAvailable()

                // A single edited design narrows the query to design_id, while several widen it to
                // project_id; for ids [42] the filter is design_id=42. In this branch unloadPage
                // runs only from the fetch callback.
                if (hasMicroApp && activity.editedDesignIds.isNotEmpty()) {
                    fetchScheduledPosts(
                        activity,
                        hasMicroApp,
                        arrayOf(
                            if (activity.editedDesignIds.size == 1)
                                "design_id=${activity.editedDesignIds.first()}"
                            else
                                "project_id=${activity.projectId}"
                        )
                    ) { activity.unloadPage() }
                } else {
                    activity.unloadPage()
                }
            }
        }
    }
