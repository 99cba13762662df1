/*
 * Applies a progress change to a placeholders view holder by recording the flag and setting the
 * progress, empty, retry and message views. When showing with delay, it waits three seconds before
 * revealing the message.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.core.view.isVisible
import com.dorderio.core.base.fadeIn
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.setVisibilityWithTint

/**
 * Body of [BrandKitElementsWithPlaceholders.PlaceholdersViewHolder.setProgressShown].
 */
suspend fun <T> BrandKitElementsWithPlaceholders<T>.PlaceholdersViewHolder.setProgressShownDelayed(
    fragment: BrandKitElementsWithPlaceholders<T>,
    shown: Boolean,
    delayed: Boolean
) {
    progressShown = shown
    progressView.isVisible = !isDisabled

    emptyView?.apply {
        visibility = if (isDisabled)
            View.GONE
        else if (!shown && isEmptyState && fragment.canManage) run {
            // Only show the empty view once every placeholder has content
            containers.keys.forEach {
                // A key whose content is missing or has libraryResourceId 0 keeps the empty view
                // INVISIBLE.
                if (fragment.context.getContentByKey(it)?.libraryResourceId ?: 0L == 0L)
                    return@run View.INVISIBLE
            }

            View.VISIBLE
        } else
            View.INVISIBLE
    }

    // Visible only with no error, no progress and the empty state, e.g. hasError=false,
    // shown=false, isEmptyState=true.
    retryView.isVisible = !(hasError || shown || !isEmptyState)

    if (shown && delayed) {
        kotlinx.coroutines.delay(3000L)

        // Rechecked after the wait, since progress may have been hidden or the fragment become
        // unusable.
        if (progressShown && fragment.isUsable) {
            messageView.fadeIn()
            setVisibilityWithTint(View.VISIBLE, messageView)
        }
    } else
        setVisibilityWithTint(if (shown) View.VISIBLE else View.GONE, messageView)
}
