/*
 * Decides after design edits whether scheduled posts need review: it keeps posts on edited pages
 * timed within their page's duration, then either unloads the page or opens
 * ProjectScheduleComparisonActivity with the project cache key and those posts as JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.ProjectScheduleComparisonActivity.ScheduledPostListType
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ScheduledPost
import com.dorderio.core.util.toJson
import java.util.Date
import org.jetbrains.anko.internals.AnkoInternals

class AffectedScheduledPostsAction(private val activity: DesignEditorActivity) : (Set<ScheduledPost>?) -> Unit {

    override fun invoke(m: Set<ScheduledPost>?) {
        if (activity.project != null) {
            val now = Date()
            val postsList = m?.toList()
                ?: Cache.cachedScheduledPosts?.filter { it.projectId == activity.projectId && !it.isDone && it.times.any { time -> time.after(now) } }
            // E.g. page duration 10000 and scheduledTime 4000 counts as affected; a page missing
            // from the project gives duration 0.
            val affectedPosts = postsList?.filter { post -> post.pageId in activity.editedDesignIds && post.scheduledTime < (activity.project!!.pages.find { page -> page.id == post.pageId }?.duration ?: 0L) }
            if (affectedPosts.isNullOrEmpty())
                activity.unloadPage()
            else
                AnkoInternals.internalStartActivityForResult(
                    activity,
                    ProjectScheduleComparisonActivity::class.java,
                    9105,
                    arrayOf("argProject" to activity.project!!.getCacheKey(), "item" to toJson(ScheduledPostListType(), affectedPosts))
                )
        } else
            activity.unloadPage()
    }
}
