package com.dorderio.app.fragments

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.jsonToProject
import com.dorderio.app.utilities.toastError
import com.dorderio.core.util.hasView
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.json.JSONObject

class ExploreProjects : Projects() {

    companion object {
        const val INITIAL_PAGE = 0
    }

    override val screen = Screen.EXPLORE_PROJECTS

    private val loadMorePath = "explore/loadmore/modified/"

    override fun fetchItems(refresh: Boolean) {
        // The key is captured when the request starts, so the completion can tell whether the list
        // switched to another key meanwhile; stale results then skip the reload and the error
        // toast.
        val recyclerKey = dataKey
        val paginationData = getRecyclerState()
        // The form asks for page 0 on refresh, otherwise for the page stored in the recycler
        // state.
        FirestarterK<JSONObject>(lifecycleScope, loadMorePath, FormBody.Builder()
            .add("nextpage", if (refresh)
                INITIAL_PAGE.toString()
            else
                getRecyclerState().page.toString()
            )
            .build(), completion = {
            if (isAttached) {
                val data = it.data
                // optInt reads a missing "morepages" as 0, so such a response falls through to the
                // branches below.
                if (data != null && data.optInt("morepages") != 0) {
                    val scenes = data.getJSONObject("content").getJSONArray("lstscbook")
                    if (refresh) {
                        // For example, a refresh resets the page to 0, and the increment below
                        // makes the next load request page 1.
                        paginationData.page = INITIAL_PAGE
                    }

                    paginationData.page++
                    paginationData.hasMore = true

                    if (scenes.length() > 0) {
                        insertProjects(refresh, recyclerKey, scenes)
                    } else if (hasView(this@ExploreProjects) && recyclerKey == dataKey) {
                        // An empty batch with more pages pending only redraws the current items,
                        // and only while the view exists and the key is unchanged.
                        reloadItems()
                    }
                } else if (data?.has("content") == true) {
                    // A response with content but no further pages ends the pagination
                    paginationData.hasMore = false
                } else if (recyclerKey == dataKey) {
                    if (hasView(this@ExploreProjects))
                        reloadItems()

                    if (userVisible)
                        toastError(R.string.we_could_not_process_your_request_at_this_time)
                }

                // Every attached completion reaches this call, whether it succeeded or failed.
                refreshFinished()
            }
        })
    }

    /**
     * dataKey is ignored; each project is built from its JSON alone.
     */
    override fun parseProject(dataKey: String, joProject: JSONObject): Project? = jsonToProject(joProject)
}
