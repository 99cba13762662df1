package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.Logger2

/**
 * Hides the progress and refreshes the posts on success, or shows an error on failure.
 */
fun Schedule.handlePostNowResponse(
    response: ApiResponse<*>
) {
    // Progress is hidden on both outcomes so it never stays on screen.
    setMainProgressVisibility(View.GONE)

    // Only a 200 status counts as success; any other status shows an error.
    if (response.status == 200) {
        setRefreshing(true)

        // Fetching is skipped once the fragment is detached, so the refresh indicator set above
        // may stay on.
        if (Logger2.isAttached(this)) {
            fetchPosts(postNowFinished())
        }
    } else {
        showError()
    }
}
