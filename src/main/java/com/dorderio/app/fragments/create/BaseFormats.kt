package com.dorderio.app.fragments.create

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.LayoutRes
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenWithSearch
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.toolbarActivity

/** The page fragments of a pager by position (the pager's [Pager.fragments]). */
val Pager.pageFragments: SparseArray<ScreenFragment>
    get() = fragments

/** Adds the pages of a pager again; a format pager refetches its formats (see [BaseFormats.reloadPager]). */
fun Pager.reloadPager() {
    if (this is BaseFormats)
        reloadPager()
    else
        reloadPages(force = true, animate = false)
}

/**
 * A pager of formats: one page (a template list) per format, with its own tab layout, search
 * hooks and the page-visibility callback a nested pager needs.
 */
abstract class BaseFormats : PagerScreenFragment(), Searchable, ScreenWithSearch {

    /** The layout of the screen. */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getFormatsLayoutRes")
    @get:LayoutRes
    abstract val layoutRes: Int

    override fun getLayoutRes() = layoutRes

    override val toolbarActivity: ToolbarActivity? get() = toolbarActivity()

    /** Whether the toolbar search filters the formats. */
    open val isFilterable: Boolean get() = false

    override fun isSearchable() = isFilterable

    /** The height of the tab layout; 0 keeps the pager's own tab height. */
    open val tabLayoutHeight: Int get() = 0

    override fun getTabHeight(): Int = if (tabLayoutHeight != 0) tabLayoutHeight else super.getTabHeight()

    /** Whether the tabs are shown. */
    open fun hasTabs() = true

    /** True while pages are being switched or loaded, when tab selections are not the user's. */
    val pageSwitchInProgress: Boolean get() = loadingPages

    /** Whether the pager has been shown (its pages loaded) before. */
    val wasShown: Boolean get() = isReloadingPages

    /** Whether a selected page was restored from the saved state. */
    var hasSelectedPage = false
        private set

    /**
     * The page selected first; setting it chooses the page the pager starts at, and selects it: pages filled at once (the
     * formats already loaded) are added by a load that keeps the page it had.
     */
    override var initialPage: Int
        get() = super.initialPage
        set(value) {
            scrollToPage(value)
            selectPageDeferred(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasSelectedPage = savedInstanceState?.containsKey("selected_page") == true
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        tabLayout?.visibility = if (hasTabs()) View.VISIBLE else View.GONE
    }

    /** Called when the formats were refreshed; the pages are built again. */
    open fun onRefreshed() {
        refreshPager(true)
    }

    /** Builds the pages again after the formats changed. */
    open fun reloadPager() {
        reloadPages(force = true, animate = false)
    }

    /** Tells the visible pages that the formats were refreshed. */
    fun notifyVisibleFragments() {
        onRefreshed()

        for (i in 0 until fragments.size()) {
            val page = fragments.valueAt(i)
            if (page.userVisible)
                page.refresh()
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        onPageVisibilityChanged(visible)
    }

    /** Called when this pager, as a page of another pager, becomes visible or hidden. */
    open fun onPageVisibilityChanged(isVisible: Boolean) = Unit

    /**
     * Adds a page for [screen] with its tab: [tabLayoutRes] a custom tab layout, [tabCallback]
     * the tab's test key, [position] where the page goes (appended when negative).
     */
    fun addPage(
        screen: PagerScreen,
        tabTitle: String,
        @LayoutRes tabLayoutRes: Int = 0,
        tabCallback: String? = null,
        position: Int = -1
    ) = addPage(screen, tabTitle, 0, tabLayoutRes, tabCallback, position)

    override fun inflateTabView(index: Int, tabView: View?, inflater: View?, callback: ((Pager, View) -> Unit)?) {
        if (tabView != null && inflater != null)
            customizeTab(index, tabView, inflater) { pager, view -> callback?.invoke(pager, view) }
        else
            super.inflateTabView(index, tabView, inflater, callback)
    }

    /** Styles the inflated custom tab [view] of the page at [position] ([tabView] its parent), then hands it to [callback]. */
    open fun customizeTab(position: Int, view: View, tabView: View, callback: (pager: Pager, view: View) -> Unit) {
        callback(this, view)
    }

    // ---- search hooks ----

    override fun onSearchQueryChanged(query: String) = onQueryChanged(query)

    /** Called when the query changed. */
    open fun onQueryChanged(query: String) = Unit

    override fun onSearchDone(query: String?) {
        if (query.isNullOrEmpty() && !submitsEmptyQuery())
            onSearchCleared()
        else if (query.isNullOrEmpty())
            onQueryTextSubmit("")
        onAfterSearch()
    }

    /** Called after the search view closed. */
    open fun onAfterSearch() = Unit

    /** Whether closing the search with an empty query submits it instead of clearing the search. */
    open fun submitsEmptyQuery() = false

    /** Whether the search view stays open when the search is done. */
    open fun keepsSearchExpanded() = false

    override fun onMenuItemActionCollapse(item: android.view.MenuItem): Boolean {
        onSearchStopped()
        return !keepsSearchExpanded()
    }

    override fun submitSuggestion(query: String): Boolean = onSuggestionSubmit(query)

    /** Called when a suggestion was submitted; true when handled. */
    open fun onSuggestionSubmit(suggestion: String): Boolean = onSearchSubmit(suggestion)

    override fun getSuggestions(query: String): List<Any>? = searchSuggestions(query)

    /** The suggestions for [query], null for none. */
    open fun searchSuggestions(query: String): List<Any>? = null

    fun saveSearchState(outState: Bundle) = Searchable.SearchMatcher.save(this, outState)

    fun restoreSearchState(arguments: Bundle?, savedInstanceState: Bundle?) =
        Searchable.SearchMatcher.restore(this, arguments, savedInstanceState)

    fun submitSearch(searchable: Searchable, query: String, openingKeyboard: Boolean) =
        Searchable.SearchMatcher.search(searchable, this, query, openingKeyboard)
}
