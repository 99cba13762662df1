/*
 * Handles a fetched project response. It parses the data into a Project and stores it on the
 * activity. It then caches the raw JSON under the design's company URL, stores the cache key in
 * the intent, updates the page count and inserts the project. If parsing returns null and a
 * projectId exists, it refetches with reloadUi instead. On both paths, a set pageAdded flag posts
 * cmdHidePageOrderProgress. Null data does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Event
import com.dorderio.app.model.insertProject
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.jsonToProject
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class ProjectFetched(private val activity: DesignEditorActivity, private val pageAdded: Ref.BooleanRef) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, responseData: JSONArray?, paging: String?) {
        if (data != null)
            jsonToProject(data, options = 5)?.also { project ->
                activity.project = project

                // isTemplate is read before it is reset, so a response for a template leaves
                // applyingVersion unchanged. Later responses then clear applyingVersion once the
                // editor is loaded.
                val isTemplate = activity.isTemplate
                activity.isTemplate = false

                if (!isTemplate && activity.editorLoaded)
                    activity.applyingVersion = false

                putCachedResult("${ServerConfig.baseUrl}brand/companies/${getActiveCompanyIdString()}/designs/${project.encodedId}", data)

                // projectTimestamp takes the folder id and is passed on to insertProject, so this
                // assignment must happen before that call.
                activity.projectTimestamp = project.folderId

                activity.intent?.putExtra("argProject", project.getCacheKey())

                activity.updatePageCount()

                activity.insertProject(project, activity.projectTimestamp, true, !isInCompanyFlow())

                if (pageAdded.element)
                    Event("cmdHidePageOrderProgress").postDelayed(0L)
            } ?: activity.projectId?.let {
                // The response could not be parsed, so fetch the project again
                activity.refetchProject2(reloadUi = true) {
                    if (pageAdded.element) {
                        Event("cmdHidePageOrderProgress").postDelayed(0L)
                    }
                }
            }
    }
}
