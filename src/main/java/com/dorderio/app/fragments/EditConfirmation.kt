/*
 * Finishes an edit once the user answers a confirmation. Hiding the main progress comes first on
 * either answer. A yes then saves through schedule.editPost with an existing post that matches, or
 * else the given post.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.ScheduledPost
import java.util.Date

internal class EditConfirmation(
    private val schedule: Schedule,
    private val post: ScheduledPost,
    private val duplicate: Boolean,
    private val time: Date,
    private val ids: Collection<String>
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        // Runs before the confirmed check, so the spinner is hidden even when the user declines.
        schedule.setMainProgressVisibility(View.GONE)

        if (confirmed) {
            val posts = schedule.posts

            // Edit an existing post at the same time for any of the same targets, preferring a published one
            val existing = posts.firstOrNull { it.isPublished && it.times.first() == time && it.targets.values.intersect(ids).isNotEmpty() }
                ?: posts.firstOrNull { it.times.first() == time && it.targets.values.intersect(ids).isNotEmpty() }
            // A match needs an equal first time and at least one shared target value, e.g. ids {a,
            // b} against targets {b, c}. first() throws on any post whose times list is empty.
            if (existing != null) {
                if (existing.isPublished || existing.isEdited) {
                    // Published or edited posts are rebuilt, with new copies of the groups and
                    // times lists, rather than passed in as they are.
                    val editPost = existing.run {
                        ScheduledPost(targets, groups.toMutableList(), times.toMutableList(), id, name, category, subtitle, author, format, user, team, size, isPublished, isDraft)
                    }

                    schedule.editPost(editPost, newImageUri = null, duplicate = duplicate)
                } else
                    schedule.editPost(existing, newImageUri = null, duplicate = duplicate)
            } else
                schedule.editPost(post, newImageUri = null, duplicate = duplicate)
        }
    }
}
