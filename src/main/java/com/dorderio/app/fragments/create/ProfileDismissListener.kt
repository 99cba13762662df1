package com.dorderio.app.fragments.create

import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Searchable
import com.dorderio.core.view.LimitedViewPager

/** The kind of a pager page (a screen that can be a page). */
typealias PageType = PagerScreen

/**
 * The base of the create screen: a pager of category pages with the toolbar search. Subclasses add
 * their pages in fillPager (addPage ...), rebuild them with [updatePager], hand each page fragment
 * its arguments in [onBindPage] and fetch what the pages show in [refreshFromNetwork].
 */
abstract class ProfileDismissListener : PagerScreenFragment(), Searchable {

    /** The layout of the screen. */
    @get:LayoutRes
    abstract val layoutId: Int

    override fun getLayoutRes() = layoutId

    /** The page the pager starts at when nothing else was chosen. */
    open val defaultPage: Int get() = 0

    /** The page to select: the pager starts at it and goes back to it when its pages are reset. */
    open var pageCount: Int = defaultPage

    override val initialPage: Int get() = pageCount

    /** Whether the pages can be swiped. */
    open val isPagerEnabled: Boolean get() = true

    /** Header pages shown before the pages of the categories, beyond the tabs' own headers. */
    open val extraHeaderCount: Int get() = 0

    /** Whether the toolbar search is offered on this screen. */
    open val showsSearch: Boolean get() = true

    /** Whether the screen shows a search bar of its own. */
    open val hasSearchBar: Boolean get() = showsSearch

    /** Whether this screen goes back (up) instead of showing its tabs. */
    open val canNavigateBack: Boolean get() = false

    override fun canNavigateBack() = canNavigateBack

    /** Whether the search view is expanded. */
    open var searchExpanded = false

    /** The text typed in the search view. */
    @Suppress("INAPPLICABLE_JVM_NAME") @set:JvmName("updateSearchText")
    open var searchText: String = ""

    /** The query the pages are filtered by. */
    open var filterText: String = ""

    /** True while tabs are being selected by the pager itself (pages loading), not by the user. */
    val isTabSelectionBusy: Boolean get() = loadingPages

    /** Whether the pages were restored from a saved state. */
    val isRestored: Boolean get() = restored

    /** True while the pages are rebuilt keeping the selected page (see [updatePager]). */
    var keepSelectedPage = false
        private set

    /** The pager view. */
    val vp: LimitedViewPager? get() = view?.findViewById(com.dorderio.core.R.id.vp)

    override val toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity

    // ---- what the search of template screens needs (SearchableTemplates) ----

    val screenFragment: ScreenFragment get() = this

    /** The more-formats row of the search suggestions was tapped: every matching format is listed. */
    @set:JvmName("updateShowingMoreFormats")
    var showingMoreFormats = false

    fun setShowingMoreFormats(showing: Boolean) {
        showingMoreFormats = showing
    }

    val isAllFormatsShown: Boolean get() = showingMoreFormats

    /**
     * Records whether the search is expanded by default (SearchableTemplates.onStart sets it each time a shown screen
     * starts again); the toolbar's search opens when it is tapped.
     */
    override fun setSearchExpanded(expanded: Boolean, animate: Boolean) {
        searchExpanded = expanded
    }

    override val currentQuery: String get() = filterText

    /** The text typed (the suggestions' query) is [searchText]: the pages are filtered by the one submitted ([query]). */
    override fun setCurrentQuery(query: String) {
        searchText = query
        onSearchQueryChanged(query)
    }

    override var query: String
        get() = filterText
        set(value) {
            filterText = value
        }

    override fun isSearchable() = showsSearch

    // ---- lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null)
            pageCount = savedInstanceState.getInt("selected_page", pageCount)
    }

    /**
     * Reads what the arguments ask for once the subclass has read its own: the query the pages are
     * filtered by ("search_query"), or the one saved.
     */
    open fun onCreate(arguments: Bundle, savedInstanceState: Bundle?) {
        Searchable.SearchMatcher.restore(this, arguments, savedInstanceState)
        arguments.getString("search_query")?.let {
            if (savedInstanceState == null)
                filterText = it
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Searchable.SearchMatcher.save(this, outState)
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        viewPager.isEnabled = isPagerEnabled
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        onVisible(visible)
    }

    /** Called when the screen becomes visible to the user or hidden. */
    open fun onVisible(visible: Boolean) = Unit

    // ---- pages ----

    /**
     * Adds a page for [page] with the tab [title]: [analyticsId] the tab's test key, [iconId] its
     * icon, [position] where it goes (-1 appends).
     */
    fun addPage(
        page: PageType,
        title: String = "",
        analyticsId: String? = null,
        @DrawableRes iconId: Int = 0,
        position: Int = -1
    ) = addPage(page, title, iconId, 0, analyticsId, position)

    fun addPage(
        page: PageType,
        @StringRes titleRes: Int,
        analyticsId: String? = null,
        @DrawableRes iconId: Int = 0,
        position: Int = -1
    ) = addPage(page, getString(titleRes), iconId, 0, analyticsId, position)

    /**
     * Adds the pages again: [force] recreates the adapter, [resetPage] goes back to the page to
     * select ([pageCount]) instead of keeping the selected one.
     */
    open fun updatePager(force: Boolean, resetPage: Boolean = false) {
        keepSelectedPage = !resetPage
        try {
            refreshPager(force, resetPage)
        } finally {
            keepSelectedPage = false
        }
    }

    /**
     * Called after the pages were rebuilt or a refresh left them as they were: brings the tabs in line. The tabs
     * are not made again here (only a rebuild gives them back their icons and test keys).
     */
    open fun onPagesChanged() {
        setUpTabs()
    }

    override fun updatePagerUi() = setUpTabs()

    /** Brings the tabs in line with the pages. */
    open fun setUpTabs() = updateTabLayout()

    override fun onPageFragmentCreated(position: Int, pageFragment: ScreenFragment) {
        onBindPage(position, pages.getOrNull(position), pageFragment)
    }

    /** Hands the fragment of the page at [position] (of kind [page]) what it shows. */
    open fun onBindPage(position: Int, page: PageType?, pageFragment: ScreenFragment) = Unit

    override fun setTabElevated(elevated: Boolean) {
        super.setTabElevated(elevated)
        if (!elevated)
            onTabsElevationNoop()
    }

    /** Called when the tabs are set to lie flat. */
    open fun onTabsElevationNoop() = Unit

    /**
     * Fetches what the pages show. [voluntaryRefresh]: asked for by the user (the pages are updated
     * in place); [quiet]: without telling the user about failures.
     */
    abstract fun refreshFromNetwork(voluntaryRefresh: Boolean = true, quiet: Boolean = false)

    // ---- search ----

    /** Whether the search view offers suggestions. */
    open fun isSuggestionEnabled() = false

    override fun getSuggestions(query: String): List<Any>? =
        if (isSuggestionEnabled()) getSearchItems(query) else null

    /** The suggestions for [query]. */
    open fun getSearchItems(query: String): List<Any> = emptyList()

    override fun onSearchQueryChanged(query: String) = onQueryChanged(query)

    /** Called when the query changed. */
    open fun onQueryChanged(query: String) = Unit

    override fun onSearchSubmit(query: String): Boolean = openSearch(query)

    /** Searches for [query]; true when handled. */
    open fun openSearch(query: String): Boolean = onQueryTextSubmit(query)

    /** A query submitted from the search field (Search.submitSearchQuery) is searched as Formats' is: onQueryTextSubmit. */
    override fun submitSuggestion(query: String): Boolean = onQueryTextSubmit(query)

    /** Called when the suggestion [suggestion] was picked. */
    open fun onSuggestionClick(suggestion: String) = Unit

    /**
     * Searches [searchable] for [query]; [openingKeyboard] also opens the search view for typing. The pages are
     * built again, filtered by it (a category or format it names is shown).
     */
    fun submitQuery(searchable: Searchable, query: String, openingKeyboard: Boolean) {
        Searchable.SearchMatcher.search(searchable, this, query, openingKeyboard)
        updatePager(true, true)
    }

    override fun onSearchCleared() = onSearchCancelled()

    /** Called when the search was closed without a query. */
    open fun onSearchCancelled() = Unit
}
