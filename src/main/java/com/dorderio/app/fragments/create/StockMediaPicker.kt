package com.dorderio.app.fragments.create

import android.view.View
import android.widget.TextView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Media
import com.dorderio.core.base.recycler.EmptyViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Searchable
import com.dorderio.presentations.R

/**
 * A picker of stock media searched online: the search section and terms, the ids of the
 * providers, collections and models the search is narrowed to, and the rows it shows while there
 * are no results.
 */
abstract class StockMediaPicker : MediaPicker(), Searchable {

    /** The source the search was opened for (e.g. a single provider); null for the general search. */
    abstract var searchSource: String?

    /** The search options have to be loaded again once the search filter options are known. */
    abstract var refreshPending: Boolean

    /** SVG results are left out (where SVGs cannot be shown). */
    abstract var hideSvgs: Boolean

    /** The category searched for; empty for none. */
    abstract var category: String

    /** The marketplace section searched in; null or empty for the default one. */
    abstract var searchSection: String?

    /** The path of the default section's search. */
    abstract val searchSectionUrl: String

    /** Whether the section searched is the illustrations one. */
    abstract val isIllustrationSection: Boolean

    /** The path the search is kept under (the last search text is saved per path). */
    val searchUrlPath: String
        get() = searchSection?.takeIf { it.isNotEmpty() } ?: searchSectionUrl

    /** The providers the search is narrowed to. */
    abstract val providerFilter: Set<String>
    abstract fun setProviderFilter(it: HashSet<String>)

    /** The cost models the search is narrowed to. */
    abstract val costFilter: Set<String>
    abstract fun setCostFilter(it: Set<String>)

    /** The collections the search is narrowed to. */
    abstract val collectionFilter: Set<String>
    abstract fun setCollectionFilter(it: HashSet<String>)

    /** The orientations the search is filtered by. */
    abstract val orientationFilter: Set<String>
    abstract fun setOrientationFilter(it: HashSet<String>)

    /** Whether results can have their background removed. */
    abstract val canRemoveBackground: Boolean

    /** Whether the search settings are offered. */
    abstract val showSearchSettings: Boolean

    /** The key the current search's results are kept under. */
    abstract fun getSearchKey(): String

    /** The second segment of an id spec. */
    abstract fun String.secondSegment(): String

    /** The fourth segment of an id spec. */
    abstract fun String.fourthSegment(): String

    /** The message shown while the user has to sign in to search. */
    abstract val signInMessage: String

    /** The flow the picker was opened for. */
    val flow: MediaPickingFlow get() = argMediaPickingFlow

    /** The brand kit the picked media goes to, if any. */
    val brandKitContext: BrandKitContext? get() = argBrandKitContext

    /** The screen the picker is shown in: its parent screen, or itself when it stands alone. */
    val screenFragment: ScreenFragment? get() = parentScreen ?: this

    /** The media that can be picked, in list order. */
    val selectableItems: List<Media> get() = items

    /** Whether the layout is the large one (more results per page). */
    val largeLayout: Boolean get() = isTablet

    /** The view type of the row shown while there are no results. */
    open val displayState: Int get() = super.emptyViewType

    override val emptyViewType: Int get() = displayState

    /** The list's empty row (the pages are paginated: they have no empty view) shows while [showsEmptyState] says so. */
    override val hasEmptyItem: Boolean get() = showsEmptyState

    /** The message of the empty row; 0 for none. */
    open val emptyMessageRes: Int get() = emptyTextRes

    /** The results kept for this search; null when none are kept. */
    open fun cachedItems(): List<Media>? = getCachedMedia()

    override val cachedItems: List<Media>? get() = cachedItems()

    /** Whether the results load as soon as the picker is created. */
    open fun loadsOnCreate() = false

    override fun shouldLoadItems() = loadsOnCreate() || super.shouldLoadItems()

    override fun onEmptyViewCreated(view: View) {
        super.onEmptyViewCreated(view)
        setupEmptyView()
    }

    /** Sets up the view shown while there are no results. */
    open fun setupEmptyView() = Unit

    /** Adds [items] at [elementsStartingAtIndex] (a subclass filters them first). */
    open fun addItemsFiltered(elementsStartingAtIndex: Int, items: Collection<Media>) =
        addItems(elementsStartingAtIndex, items)

    /** The results are loaded: the loading state ends. */
    fun itemsLoadFinished() = onRefreshFinished()

    /** What the results show changed: every row is drawn again. */
    fun itemsChanged() = updateItems()

    /** Picks [item] ([v] its row, if shown; [position] -1 when not in the list). */
    open fun select(item: Media, v: View?, position: Int) {
        selectItem(item, v ?: recyclerView, position)
    }

    /** Reports that the user picked [item] from the results. */
    fun onItemClickedAsset(item: Media) = trackSelection(item)

    fun setProgressBarVisibility(visibility: Int) = setProgressVisibility(visibility)

    /** Looks up the view with [id] in the picker's views. */
    open fun findCachedView(id: Int): View? = findViewByIdCached(id)

    /** The row shown while there are no results, with its message. */
    open inner class EmptyItemHolder(itemView: View) : BaseItemHolder(itemView, false), EmptyViewHolder {
        val tvMessage: TextView = itemView.findViewById(R.id.tvEmpty)

        override val emptyView: TextView get() = tvMessage

        override fun reset() {
            tvMessage.text = null
        }

        /** The adapter's bind of the empty row. */
        override fun showEmptyState() = bindEmpty()

        /** Shows the message of the empty row. */
        open fun bindEmpty() {
            if (emptyMessageRes != 0)
                tvMessage.setText(emptyMessageRes)
        }

        override fun bind(position: Int, item: Media) = bindEmpty()
    }
}
