/*
 * Base for brand-kit lists whose cells can play media. It keeps at most one selected (playing)
 * item in selectedItem. onPlay and selectItem2 deselect any previous item and rebind both cells,
 * and getItemViewType gives the selected item its own view type so a rebind can switch its holder.
 * Selection is cleared on pause, when the screen becomes hidden, on a tap on a
 * PlayableScreenViewHolder, when the playing cell detaches, and when showError reports a failure.
 * Subclasses decide through canPlayView which views carry playback state, and they implement
 * resetProgress.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFile
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isFragmentActive
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

@StabilityInferred(parameters = 0)
abstract class PlayableBrandKitElements<T : BrandKitAsset> : BrandKitElements<T>() {
    companion object

    var selectedItem: T? = null

    /**
     * Backed by a ConcurrentHashMap, so items can be added from different threads without extra
     * locking. showError adds each item that failed to open.
     */
    val failedItems: MutableSet<T> = Collections.newSetFromMap(ConcurrentHashMap<T, Boolean>())

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // Not awaited: screen setup continues while the config fetch runs in Dorderio.appScope on
        // ioDispatcher.
        Dorderio.appScope.launch(ioDispatcher) {
            Dorderio.configRepository.fetchConfig()
        }

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(v: View) {
                // No-op
            }

            override fun onChildViewDetachedFromWindow(v: View) {
                // detach=true lets subclasses treat scrolling off screen differently from an
                // explicit deselect. The fragment check skips work during teardown.
                if (canPlayView(v, true) && isFragmentActive()) {
                    (recyclerView.findContainingViewHolder(v) as? PlayableBrandKitElements<T>.PlayableItemViewHolder)?.apply {
                        resetProgress()

                        val position = validPosition
                        val item = position?.let { items[it] }

                        // Only a playing cell that scrolls away loses the selection. Other
                        // detached cells just have their progress reset.
                        if (position != null && item != null && item == selectedItem) {
                            selectedItem = null
                            refreshItem(position)
                        }
                    }
                }
            }
        })
    }

    fun resetSelectedItemProgress() {
        // Resets only the visible cell's progress and keeps the selection. If the cell is off
        // screen, the holder lookup yields null and nothing happens.
        selectedItem?.let { selectedItem ->
            if (selectedItem in items && isFragmentActive())
                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(selectedItem))) as? PlayableBrandKitElements<T>.PlayableItemViewHolder)?.resetProgress()
        }
    }

    final override fun getItemViewType(position: Int): Int {
        // Returns 187 for the selected item. Because this is final, subclasses can't bypass the
        // separate selected type.
        return if (items[position] == selectedItem) 187 else super.getItemViewType(position)
    }

    /**
     * Example: with A playing, selecting B resets and rebinds A, then sets B and rebinds it.
     * Selecting A again while A is selected changes nothing.
     */
    open fun selectItem2(item: T) {
        if (item != selectedItem) {
            if (selectedItem != null)
                deselectItem()

            selectedItem = item
            updateItem(item)
        }
    }

    /** The play button of a cell was tapped: [item] becomes the playing one. */
    @Suppress("UNCHECKED_CAST")
    open fun onPlay(item: BrandKitAsset) = selectItem2(item as T)

    /**
     * Does nothing if the selected item was removed from items. If its cell isn't on screen, the
     * holder is null and only the rebind happens.
     */
    fun deselectItem() {
        selectedItem?.let { selectedItem ->
            if (selectedItem in items) {
                val position = items.indexOf(selectedItem)

                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(position)) as? PlayableBrandKitElements<T>.PlayableItemViewHolder)?.apply {
                    // false tells canPlayView that this is an explicit deselect, not a detach.
                    if (canPlayView(itemView, false))
                        resetProgress()
                }

                // Cleared before updateItem so the rebind sees no selection and uses the
                // unselected view type.
                this@PlayableBrandKitElements.selectedItem = null
                updateItem(selectedItem)
            }
        }
    }

    final override fun onUserVisibilityChanged(visible: Boolean) {
        // Becoming hidden stops playback; becoming visible selects nothing.
        super.onUserVisibilityChanged(visible)

        if (!visible)
            deselectItem()
    }

    abstract fun canPlayView(v: View, detach: Boolean): Boolean

    final override fun onPause() {
        // Playback is cleared before the base pause runs.
        deselectItem()

        super.onPause()
    }

    open inner class PlayableScreenViewHolder(v: View) : ItemHolder(v) {
        init {
            // A tap on a screen-level cell stops whatever is playing.
            v.setOnClickListener { deselectItem() }
        }
    }

    abstract inner class PlayableItemViewHolder(v: View) : NamedElementViewHolder(v) {
        val progressBar: View = v.findViewById(R.id.progressBar)

        abstract fun resetProgress()

        fun showError(position: Int, item: BrandKitFile) {
            // The holder may have been rebound, or the selection changed, before the error
            // arrived. It acts only if both still match.
            if (position == dataPosition && item == selectedItem) {
                progressBar.visibility = View.GONE
                showSnackbarRes(R.string.unable_open_file, color = this@PlayableBrandKitElements.getFragmentColor(R.color.error), actionRes = android.R.string.ok)

                failedItems += item as T

                if (canPlayView(itemView, false))
                    resetProgress()

                // Clearing before refreshItem makes the cell rebind with the unselected view type.
                selectedItem = null
                refreshItem(position)
            }
        }
    }

    abstract inner class PlayableMediaViewHolder(v: View) : NamedElementViewHolder(v) {
        init {
            v.findViewById<View>(R.id.bPlay).setOnPositionClickListener {
                // The item is looked up by the position that setOnPositionClickListener passes, at
                // the time of the click.
                onPlay(items[it])
            }
        }
    }
}
