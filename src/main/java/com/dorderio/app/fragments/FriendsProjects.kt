/*
 * Loads projects from the "following/loadmore/" endpoint page by page into the list kept by
 * Projects. fetchItems posts a page number, and its callback updates the pagination state from
 * getRecyclerState, hands the "scrapbook_ids" array to insertProjects and then calls
 * refreshFinished.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toast
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.json.JSONObject

class FriendsProjects : Projects() {

    companion object {
        const val INITIAL_PAGE = 0
    }

    override val screen = Screen.FRIENDS_PROJECTS

    /**
     * The data key plays no part here; each project is built from its JSON object alone.
     */
    override fun parseProject(dataKey: String, joProject: JSONObject): Project? = joProject.toProject()

    override fun fetchItems(refresh: Boolean) {
        // Captured before the request so the callback can tell whether the list has since switched
        // to another data key.
        val dataKey = this.dataKey
        val paginationData = getRecyclerState(this)
        FirestarterK<JSONObject>(
            lifecycleScope,
            "following/loadmore/",
            FormBody.Builder().apply {
                add("nextpage", if (refresh) "$INITIAL_PAGE" else getRecyclerState(this@FriendsProjects).page.toString())
            }.build()
        ) { result ->
            val jo = result.data
            // A missing or zero "morepages" counts as no further pages; projects in that response
            // are still inserted.
            if (jo != null && jo.optInt("morepages") != 0) {
                val array = jo.getJSONObject("content").getJSONObject("notify_objects").getJSONArray("scrapbook_ids")
                // Null when the response carries no notification object
                jo.getJSONObject("content").getJSONObject("notify_objects").optJSONObject("notification")

                if (refresh) {
                    // A refresh resets to page 0 and the next line moves it to 1, so the following
                    // load-more asks for page 1.
                    paginationData.page = INITIAL_PAGE
                }

                paginationData.page = paginationData.page + 1
                paginationData.hasMore = true
                insertProjects(refresh, dataKey, array)
            } else if (jo != null && jo.has("content")) {
                // This is the last page, so no further pages are requested, but any projects it
                // carries are still inserted.
                paginationData.hasMore = false
                jo.optJSONObject("content")?.optJSONObject("notify_objects")?.optJSONArray("scrapbook_ids")?.let {
                    insertProjects(refresh, dataKey, it)
                }
            } else if (dataKey == this@FriendsProjects.dataKey) {
                if (isEmpty()) emptyView?.visibility = View.VISIBLE
                if (userVisible) toast(R.string.we_could_not_process_your_request_at_this_time)
            }
            refreshFinished()
        }
    }

    override val emptyTextRes: Int get() = R.string.nothing_here_yet_invite_some_friends_and_their_activity_feed_will_appear_here
}
