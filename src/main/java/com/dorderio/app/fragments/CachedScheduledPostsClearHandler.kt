package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse

/**
 * Clears the cached scheduled posts upon a successful post and refreshes the list.
 */
fun Schedule.clearCachedScheduledPostsAfterPost(
    response: ApiResponse<*>
) {
    // Any status other than 200 leaves the cache and list as they are.
    if (response.status == 200) {
        // Clearing the cached scheduled posts forces them to be reloaded rather than reused.
        Cache.setCachedScheduledPosts(null)
        refresh()
    }
}
