/*
 * Base class for device media pickers whose rows can play their media. It tracks one selected item
 * and undoes that selection when the fragment pauses, when it becomes hidden, or when the selected
 * row scrolls out of the window. A selection is made by clicking a row's play button: any earlier
 * selection is cleared, then selectItem stores the item and rebinds its row, which then takes view
 * type 1. The clearing paths (clearSelection, onPlaybackError and the detach listener) update the
 * holder's play state, null the selection and rebind the row. Items that fail to play are
 * collected in failedMedia, and subclasses supply isPlayable and updatePlayState.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Media
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.util.isActive
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.presentations.R
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

abstract class DevicePlayableMediaPicker : DeviceMediaPicker() {
    // Three columns only on large tablets in landscape, one on phones in portrait
    final override val spanCount: Int
        get() = if (isLargeTablet && isLandscape) {
            3
        } else if (isTablet || isLandscape) {
            2
        } else {
            1
        }

    /**
     * Compared by equality against items: getItemViewType gives the matching row type 1, and the
     * clearing paths use it to find the row to rebind.
     */
    var selectedMedia: Media? = null
    /**
     * A set view over a ConcurrentHashMap; this code only adds to it, so an item stays marked as
     * failed after later successful selections.
     */
    val failedMedia: MutableSet<Media> = Collections.newSetFromMap(ConcurrentHashMap<Media, Boolean>())

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // Only detaches matter: a strictly playable row leaving the window while the fragment is
        // active stops updating, and drops the selection if it held it.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                if (isPlayable(view, true) && isActive) {
                    val holder = recyclerView.findContainingViewHolder(view) as? ProgressMediaViewHolder ?: return

                    holder.updatePlayState()

                    // A holder with no valid position can't be matched to an item, so nothing is
                    // cleared.
                    val index = holder.validPosition ?: return
                    val media = items[index]

                    if (media == selectedMedia) {
                        selectedMedia = null
                        refreshItem(index)
                    }
                }
            }

            override fun onChildViewAttachedToWindow(view: View) {}
        })
    }

    /**
     * Hiding the screen drops the selection without the error snackbar.
     */
    final override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)
        if (!isVisibleToUser)
            clearSelection(false)
    }

    /**
     * Does nothing when the selected row has no bound holder, since
     * findViewHolderForAdapterPosition then returns null.
     */
    fun refreshSelectedItem() {
        val media = selectedMedia

        if (media != null && media in items && isActive) {
            val index = items.indexOf(media)
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(index))

            (viewHolder as? ProgressMediaViewHolder)?.updatePlayState()
        }
    }

    /**
     * Does not clear an earlier selection itself; the play button clears first, so callers that
     * skip that step can leave the old row showing the selected type.
     */
    open fun selectItem(index: Int, item: Media) {
        selectedMedia = item
        refreshItem(index)
    }

    /**
     * Returns early when nothing is selected or the item has left the list; with showError the
     * item is also marked failed.
     */
    fun clearSelection(showError: Boolean) {
        val selectedMedia = selectedMedia ?: return

        if (selectedMedia !in items)
            return

        if (showError) {
            showSnackbarRes(R.string.unable_open_file, color = getFragmentColor(R.color.error), actionRes = android.R.string.ok)
            failedMedia += selectedMedia
        }

        val index = items.indexOf(selectedMedia)
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(index)) as? ProgressMediaViewHolder

        if (viewHolder != null && isPlayable(viewHolder.itemView, false))
            viewHolder.updatePlayState()

        this.selectedMedia = null
        // The selection is cleared before refreshItem so the row is not bound with the
        // selected view type.
        refreshItem(index)
    }

    /**
     * Example: if items[3] equals selectedMedia, position 3 returns 1; every other position defers
     * to the parent.
     */
    final override fun getItemViewType(position: Int): Int {
        val media = items[position]

        return if (media == selectedMedia) {
            1
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * getOrPut treats a stored null as absent, so an id not found is looked up again on each call
     * until clearViewCache.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    override fun clearViewCache() = viewCache.clear()
    override fun findViewByIdCached(id: Int) =
        viewCache.getOrPut(id) { view?.findViewById(id) }

    /**
     * The selection is cleared before the parent pauses.
     */
    final override fun onPause() {
        clearSelection(false)
        super.onPause()
    }

    /**
     * The detach listener asks with strict true; the clearing and error paths use false.
     */
    abstract fun isPlayable(view: View, strict: Boolean): Boolean

    abstract inner class PlayableMediaViewHolder(view: View) : BaseItemHolder(view) {
        init {
            view.findViewById<View>(R.id.bPlay).setOnPositionClickListener { index ->
                if (selectedMedia != null)
                    clearSelection(false)

                val media = items[index]
                selectItem(index, media)
            }
        }
    }

    abstract inner class ProgressMediaViewHolder(view: View) : BaseItemHolder(view) {
        abstract fun updatePlayState()

        val progressBar: View = view.findViewById(R.id.progressBar)

        /**
         * Ignores stale callbacks: if the holder was rebound to another row or the selection
         * changed, nothing happens.
         */
        fun onPlaybackError(index: Int, item: Media) {
            if (index != dataPosition || item != selectedMedia)
                return

            setVisibilityWithTint(View.GONE, progressBar)
            showSnackbarRes(R.string.unable_open_file, color = getFragmentColor(R.color.error), actionRes = android.R.string.ok)

            failedMedia += item
            if (isPlayable(itemView, false))
                updatePlayState()
            selectedMedia = null
            refreshItem(index)
        }
    }

    companion object {
    }
}
