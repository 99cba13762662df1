package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.editor.EditorFeatures
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isActive
import com.dorderio.core.util.setVisibilityWithTint
import kotlinx.coroutines.withContext

/**
 * Runs after a video row's item changed. The playability check runs on the IO dispatcher, and the
 * coroutine may resume after the holder was rebound. For that reason, every step that touches this
 * holder's views is guarded by position == dataPosition. After the check, a pending play or else a
 * pending selection is completed if it targets the item at this position.
 */
internal suspend fun DeviceVideoPicker.VideoViewHolder.bindChanged(
    position: Int,
    item: Media
) {
    if (withContext(ioDispatcher) { EditorFeatures.canPlay(item) })
        // A playable item has its whole row rebound; otherwise only the badge is hidden, and only
        // if the holder still shows this position.
        recycler?.refreshItem(position)
    else if (position == dataPosition)
        setVisibilityWithTint(View.GONE, playBadge)

    if (position == dataPosition) {
        val pendingPlayMedia = (recycler as? DeviceVideoPicker)?.pendingPlayMedia

        // A pending play takes precedence; a pending selection is only looked at when no play is
        // pending.
        if (pendingPlayMedia != null) {
            if (pendingPlayMedia == recycler?.items?.getOrNull(position))
                recycler?.fragment?.takeIf { it.isActive }?.let {
                    val picker = ((recycler as? DeviceVideoPicker)) ?: return@let

                    // Cleared before the holder lookup, so the play is not retried even when no
                    // holder is found.
                    picker.pendingPlayMedia = null
                    val itemView = picker.recyclerView.findViewHolderForAdapterPosition(position)?.itemView ?: return@let

                    picker.playItem(pendingPlayMedia, itemView, position)
                }
        } else
            (recycler as? DeviceVideoPicker)?.pendingSelectMedia?.takeIf { pendingMedia ->
                pendingMedia == recycler?.items?.getOrNull(position)
            }?.let { pendingMedia ->
                (recycler as? DeviceVideoPicker)?.let { picker ->
                    picker.pendingSelectMedia = null
                    // Clears the pending selection first, then selects through the normal path.
                    picker.selectItem(position, pendingMedia)
                }
            }
    }
}
