/*
 * Scrolls a recycler to a view position, placed at an offset from the start edge when one is
 * given, and then clears its loading state.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.log
import java.util.concurrent.CancellationException

internal class ScrollToPositionAction(
    private val viewPosition: Int,
    private val recycler: Recycler<Any>,
    private val offset: Int?,
) : () -> Unit {
    override fun invoke() {
        if (viewPosition > -1 && !recycler.isDetached) {
            try {
                // The offset only applies to linear and staggered grid layout managers; with any
                // other layout manager nothing scrolls.
                if (offset != null) {
                    when (val lm = recycler.layoutManager) {
                        is LinearLayoutManager -> lm.scrollToPositionWithOffset(viewPosition, offset)
                        is StaggeredGridLayoutManager -> lm.scrollToPositionWithOffset(viewPosition, offset)
                    }
                } else {
                    recycler.recyclerView.scrollToPosition(viewPosition)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown, so it still propagates; other failures are only
                // logged.
                if (e is CancellationException) throw e

                log(5, e)
            }
            if (viewPosition == 0) recycler.setLoading(false)
        } else
            recycler.setLoading(false)

        // Position 0 clears loading right away; a larger position clears it through runDelayed(0)
        // instead.
        if (viewPosition > 0) {
            runDelayed(0) {
                recycler.setLoading(false)
            }
        }
    }
}
