/*
 * Builds the callback that fetchPosts runs after a post-now request; only success shows a toast.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

typealias PostNowFinishedFunction = (Boolean) -> Unit

/**
 * Shows a toast when finished successfully.
 */
fun Schedule.postNowFinished(): PostNowFinishedFunction = { success ->
    if (success)
        showFragmentToastRes(R.string.finished)
}
