package com.dorderio.core.util

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.ScreenWithSearch
import com.dorderio.core.view.ArrayAdapterSearchView

/** Key under which a screen's search text is kept in its arguments and saved state. */
const val ARG_SEARCH = "search_query"

/**
 * A screen that the toolbar search ([Search]) searches in. Every member has a default, so a
 * screen overrides only the steps it handles; the names that mean the same step lead to each
 * other (for example [submitFor] -> [onSuggestionSelected] -> [getSearchSubmit] ->
 * [getSearchSubmitType] -> [onSearchSubmit] -> [getSubmitType]).
 */
interface Searchable {

    // ---- the query ----

    /** The query the screen filters by: the screen's searchQuery, or empty. */
    val currentQuery: String
        get() = (this as? ScreenWithSearch)?.searchQuery ?: ""

    var query: String
        get() = currentQuery
        set(value) {
            (this as? ScreenWithSearch)?.searchQuery = value
        }

    fun currentQuery(): String = query

    fun setCurrentQuery(query: String) {
        this.query = query
        onSearchQueryChanged(query)
    }

    fun onSearchQueryChanged(query: String) {}

    /** Whether the toolbar offers search on this screen. */
    fun isSearchable(): Boolean = true

    /** Whether the search view of the host is open. */
    val isSearchVisible: Boolean
        get() = hostSearch()?.searchItem?.isActionViewExpanded == true

    /** Opens or closes the search view of the host. */
    fun setSearchExpanded(expanded: Boolean, animate: Boolean) {
        val item = hostSearch()?.searchItem ?: return
        if (expanded) item.expandActionView() else item.collapseActionView()
    }

    // ---- text typed and submitted ----

    /** True when the screen handled the change itself (then no suggestions are looked up). */
    fun onQueryTextChange(query: String): Boolean = false

    /** True when the screen took the query. */
    fun onQueryTextSubmit(query: String): Boolean = false

    fun onSearchSubmit(query: String): Boolean = onQueryTextSubmit(query)

    /** A suggestion's text submitted as the query. */
    fun submitSuggestion(query: String): Boolean = onSearchSubmit(query)

    // ---- suggestions ----

    fun getSuggestions(query: String): List<Any>? = null

    /** The suggestions for [query]; null shows none. */
    fun suggestionsFor(query: String): List<Any>? = getSuggestions(query)

    fun onSuggestionsShown() {}

    /** Empties the suggestion list of the host's search view. */
    fun clearSuggestions() {
        (hostSearch()?.searchView as? ArrayAdapterSearchView)?.adapter?.clear()
    }

    /** What a tapped [suggestion] does. */
    fun submitFor(suggestion: Any): Search.Submit = onSuggestionSelected(suggestion)

    fun onSuggestionSelected(suggestion: Any?): Search.Submit {
        onSearchSuggestionSelected(suggestion?.toString())
        return getSearchSubmit(suggestion)
    }

    fun onSearchSuggestionSelected(suggestion: String?) {}

    fun getSearchSubmit(suggestion: Any?): Search.Submit = getSearchSubmitType(suggestion)

    fun getSearchSubmitType(suggestion: Any?): Search.Submit = onSearchSubmit(suggestion)

    fun onSearchSubmit(suggestion: Any?): Search.Submit =
        if (suggestion != null) getSubmitType(suggestion) else Search.Submit.SUGGESTION

    /** By default a tapped suggestion is submitted as the query. */
    fun getSubmitType(suggestion: Any): Search.Submit = Search.Submit.SUGGESTION

    /** Shows [text] in the host's search field without submitting it. */
    fun setSearchText(text: String) {
        hostSearch()?.searchView?.setQuery(text, false)
    }

    /** Whether [term] matches [query] on this screen. */
    fun isMatch(term: String, query: String): Boolean = SearchMatcher.matches(this, term, query)

    // ---- search view opened and closed ----

    fun onMenuItemActionExpand(item: MenuItem): Boolean {
        onSearchOpened(currentQuery())
        return true
    }

    fun onSearchOpened(query: String?) {
        onSearchOpened()
        onSearchStarted(query ?: "")
    }

    fun onSearchOpened() {}

    fun onSearchStarted(query: String) {}

    fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        onSearchStopped()
        return true
    }

    fun onSearchStopped() {
        onSearchDone(currentQuery())
    }

    /** The search view closed with [query] in place; an empty one clears the search. */
    fun onSearchDone(query: String?) {
        if (query.isNullOrEmpty())
            onSearchCleared()
    }

    fun onSearchCleared() {}

    /** The toolbar search of the activity that shows this screen. */
    fun hostSearch(): Search? = (this as? Fragment)?.activity as? Search

    companion object {
        /** Whether [term] matches the current query of [screen] (a searchable or searching screen). */
        fun matches(screen: Any, term: String): Boolean {
            val query = (screen as? Searchable)?.currentQuery() ?: (screen as? ScreenWithSearch)?.searchQuery ?: ""
            return SearchMatcher.matches(screen, term, query)
        }
    }

    /** Matching, and keeping a screen's query across recreation (under [ARG_SEARCH]). */
    object SearchMatcher {
        /** A term matches when it contains the query, ignoring case and surrounding blanks; an empty query matches all. */
        @Suppress("UNUSED_PARAMETER")
        fun matches(screen: Any?, term: String, query: String): Boolean {
            val q = query.trim()
            return q.isEmpty() || term.contains(q, ignoreCase = true)
        }

        /** Puts back the query saved in [savedInstanceState], else the one given in [arguments]. */
        fun restore(searchable: Searchable, arguments: Bundle?, savedInstanceState: Bundle?) {
            (savedInstanceState?.getString(ARG_SEARCH) ?: arguments?.getString(ARG_SEARCH))?.let { searchable.query = it }
        }

        /** Searches [fragment] for [query]; [openingKeyboard] also opens the host's search view for typing. */
        fun search(searchable: Searchable, fragment: Fragment, query: String, openingKeyboard: Boolean) {
            searchable.query = query
            searchable.onSearchQueryChanged(query)
            fragment.arguments?.putString(ARG_SEARCH, query)

            if (openingKeyboard)
                searchable.hostSearch()?.let { search ->
                    search.searchItem?.expandActionView()
                    search.searchView?.requestFocus()
                }
        }

        fun save(searchable: Searchable, outState: Bundle) {
            outState.putString(ARG_SEARCH, searchable.currentQuery())
        }
    }
}

/** The search text a screen starts with (kept in its arguments, read back by SearchMatcher.restore). */
fun Fragment.setSearchText(text: String?) {
    args.putString(ARG_SEARCH, text)
}

/** Keeping a screen's search text across recreation (under [ARG_SEARCH]), for searching screens and Searchable ones. */
object InstanceState {
    /** Puts back the search text saved in [savedInstanceState], else the one given in [arguments]. */
    @JvmStatic
    fun restore(screen: Any, arguments: Bundle?, savedInstanceState: Bundle?) {
        val query = savedInstanceState?.getString(ARG_SEARCH) ?: arguments?.getString(ARG_SEARCH) ?: return
        when (screen) {
            is Searchable -> screen.query = query
            is ScreenWithSearch -> screen.searchQuery = query
        }
    }

    @JvmStatic
    fun save(screen: Any, outState: Bundle) {
        val query = (screen as? Searchable)?.currentQuery() ?: (screen as? ScreenWithSearch)?.searchQuery ?: return
        outState.putString(ARG_SEARCH, query)
    }
}
