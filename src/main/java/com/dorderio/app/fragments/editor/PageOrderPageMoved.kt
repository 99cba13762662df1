/*
 * Handles the server reply to a page move. On success it makes the selection follow the moved
 * page, refreshes the affected rows and updates the project, posting cmdEditorPageMoved in its
 * callback. On failure it reverses the local move in both project.pages and items, and any error
 * during that shows a toast and goes back. On both paths the progress indicator is hidden when the
 * host is a ContainerActivity.
 */
package com.dorderio.app.fragments.editor

import org.json.JSONObject
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.ensureProjectReady
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.logException
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min

internal fun PageOrder.onPageMoved(position: Int, targetPosition: Int, response: ApiResponse<*>) {
    // Only a JSON object whose status is exactly "success" counts as success; any other body takes
    // the revert path.
    if ((response.json as? JSONObject)?.optString("status") == "success") {
        val start = min(position, targetPosition)
        val endInclusive = max(position, targetPosition)

        when {
            position == currentPage ->
                reselectPage(targetPosition)
            // When the selection lies between the two ends, it shifts one step toward the vacated
            // slot. Moving 1 to 4 with current 3 selects 2; moving 4 to 1 with current 2 selects
            // 3.
            start <= currentPage && currentPage <= endInclusive -> {
                val delta = if (position > targetPosition) 1 else -1
                reselectPage(currentPage + delta)
            }
        }

        // The count is inclusive, so moving 1 to 4 refreshes four rows starting at row 1.
        notifyItemRangeChanged(start, endInclusive - start + 1)
        updateProject(true) {
            Event("cmdEditorPageMoved", position = position, number2 = targetPosition).postDelayed(0L)

            if (activity is ContainerActivity)
                setMainProgressVisibility(visibility = View.GONE)
        }
    } else {
        var error: Throwable? = null
        try {
            ensureProjectReady()

            // Move the page back to where it was before the failed request
            val movedPage = project.pages.removeAt(targetPosition)
            project.pages.add(position, movedPage)

            val movedItem = items.removeAt(targetPosition)
            items.add(position, movedItem)

            // The lists are indexed by data position, so both ends go through toAdapterPosition
            // before the adapter is notified.
            notifyItemMoved(toAdapterPosition(targetPosition), toAdapterPosition(position))
        } catch (e: Throwable) {
            error = e
            // Cancellation is rethrown so it propagates, which also skips the toast and the
            // progress hiding below.
            if (e is CancellationException)
                throw e
            else
                logException(6, e)
        }

        if (error != null) {
            showFragmentToastRes(R.string.terrible_failure)
            goBack2()
        }

        if (activity is ContainerActivity)
            setMainProgressVisibility(visibility = View.GONE)
    }
}
