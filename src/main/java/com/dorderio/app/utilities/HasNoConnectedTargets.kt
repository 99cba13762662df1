/*
 * True if no social target of the post has a connected account, including having no targets.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ScheduledPost

object HasNoConnectedTargets : (ScheduledPost) -> Boolean {
    override fun invoke(post: ScheduledPost): Boolean =
        post.socialTargets.none { it.getAccount().isConnected }
}
