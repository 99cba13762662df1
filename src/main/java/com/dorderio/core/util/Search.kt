/*
 * Lets a toolbar activity or screen fragment drive a SearchView for its current child screen: the
 * searchable property finds that screen, and each listener callback either forwards to it or acts
 * itself. setupSearchMenu has to run first, because it binds the menu items, stores the SearchView
 * and registers this object as the query, expand and suggestion listener. Typed text goes through
 * onQueryTextChange, which shows suggestions after a 200 ms pause when the screen does not handle
 * the change itself. Submissions go through submitSearchQuery and suggestion taps through
 * onSuggestionClicked, and the query field holds the last trimmed text for the delayed suggestion
 * task to compare against.
 */
package com.dorderio.core.util

import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.ArrayAdapterSearchView
import com.dorderio.core.view.SuggestionAdapter

interface Search : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, SearchView.OnSuggestionListener {
    /**
     * Resolved again on every read, so it follows the current child screen; null when that screen
     * is not a Searchable or this object is neither a ToolbarActivity nor a ScreenFragment.
     */
    val searchable: Searchable?
        get() = when (this) {
            is ToolbarActivity -> currentScreen
            is ScreenFragment -> childScreen
            else -> null
        } as? Searchable

    // Search view ---------------------------------------------------------------------------------

    val searchItem: MenuItem?

    var searchView: SearchView?

    var query: String

    val placeholderItem: MenuItem?

    fun setPlaceholder(item: MenuItem?)

    fun setSearchAction(item: MenuItem?)

    /**
     * True only when the current screen reports isConvertFilesScreen; setupSearchMenu uses it to
     * decide whether the placeholder shows while the search item is hidden.
     */
    fun canSearch(): Boolean = when (this) {
        is ToolbarActivity -> currentScreen
        is ScreenFragment -> childScreen
        else -> null
    }?.isConvertFilesScreen ?: false

    override fun onQueryTextChange(s: String?): Boolean {
        // Locks on this object like submitSearchQuery does, but the delayed block below runs
        // later, outside this lock.
        synchronized(this) {
            // Null becomes the empty string, and "  cat " is stored as "cat".
            val query = s?.trim()?.toString() ?: ""
            this.query = query

            val searchable = searchable
            val forwarded = searchable?.onQueryTextChange(query) ?: false

            // Unless the event was forwarded, update the suggestions for this fragment ourselves
            if (!forwarded && searchable != null) {
                searchable.clearSuggestions()
                // Debounce: after 200 ms the block goes on only if both the query and the resolved
                // screen are unchanged, so a burst of typing fills the adapter once, with the
                // latest text.
                runDelayed(200) {
                    if (query == this.query && searchable == this.searchable) {
                        // Suggestions are skipped when the view has no context or is not an
                        // ArrayAdapterSearchView, which is the type that holds the adapter.
                        if (searchView?.context != null) {
                            (searchView as? ArrayAdapterSearchView)?.let { searchView ->
                                searchable.setCurrentQuery(query)
                                // A null list leaves the adapter as it was, with the screen's
                                // suggestions already cleared above.
                                searchable.suggestionsFor(query)?.let { suggestions ->
                                    searchable.onSuggestionsShown()
                                    searchView.adapter = (
                                            SuggestionAdapter(searchView.context,
                                                    query,
                                                    suggestions,
                                                    false))
                                }
                            }
                        }
                    }
                }
            }

            // Returns the screen's own result, or false when there is no searchable screen.
            return forwarded
        }
    }

    override fun onQueryTextSubmit(s: String?): Boolean

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // Read before the collapse work so the delayed check can compare it with the value
        // afterwards.
        val mainProgressVisibility = (this as? ToolbarActivity)?.progressVisibility

        // Submit an empty query to clear the current one
        searchable?.currentQuery()?.let { if (it.isNotEmpty()) onQueryTextSubmit(null) }

        if (mainProgressVisibility != null) {
            // Checks after the collapse has settled and sets the visibility back to the earlier
            // value if it changed, except for a change from GONE to INVISIBLE.
            runDelayed(0) {
                val currentVisibility = (this as? ToolbarActivity)?.progressVisibility
                // Restore the previous progress visibility, unless it only went from GONE to INVISIBLE
                if (mainProgressVisibility == currentVisibility || mainProgressVisibility == View.GONE && currentVisibility == View.INVISIBLE)
                    return@runDelayed

                (this as? ToolbarActivity)?.setMainProgressVisibility(mainProgressVisibility)
            }
        }

        // With no searchable screen the collapse is allowed.
        return searchable?.onMenuItemActionCollapse(item) ?: true
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        // Focus is requested in a post so it runs after the action view has expanded.
        searchView?.post { searchView?.requestFocus() }
        return searchable?.onMenuItemActionExpand(item) ?: true
    }

    /**
     * Submits only when the trimmed text differs from the screen's current query, so sending the
     * same text again returns false and only clears focus.
     */
    fun submitSearchQuery(s: String?, fromSuggestion: Boolean): Boolean {
        synchronized(this) {
            val currentQuery = s?.trim()?.toString() ?: ""
            query = currentQuery

            var submitted = false

            val searchProgram = searchable

            if (searchProgram != null && searchProgram.currentQuery() != currentQuery) {
                // Suggestions go to submitSuggestion and typed text goes to onQueryTextSubmit.
                submitted = if (fromSuggestion)
                    searchProgram.submitSuggestion(currentQuery)
                else
                    searchProgram.onQueryTextSubmit(currentQuery)

                if (submitted) {
                    searchView?.let {
                        // On success the view is iconified and then given the submitted text
                        // without submitting it again.
                        it.isIconified = true
                        it.setQuery(currentQuery, false)
                    }
                }
            }

            searchView?.clearFocus()

            return submitted
        }
    }

    /**
     * How a clicked suggestion is handled, as chosen by the screen through submitFor.
     */
    enum class Submit {
        SUGGESTION,
        QUERY_FROM_BUTTON,
        QUERY,
        NOTHING
    }

    fun onSuggestionClicked(position: Int) {
        val searchView = searchView as? ArrayAdapterSearchView

        val suggestion = searchView?.adapter?.getItem(position)

        // A missing suggestion, or a screen that returns null, falls back to SUGGESTION.
        when (((suggestion?.let { searchable?.submitFor(it) }) ?: Submit.SUGGESTION)) {
            Submit.SUGGESTION -> {
                val s = suggestion?.toString() ?: ""
                if (s.isNotEmpty())
                    // Bracketed parts are removed before submitting, so "Report (PDF)" becomes
                    // "Report"; the lazy match removes each pair on its own, and setSearchText
                    // still gets the full text.
                    submitSearchQuery(s.replace(Regex("[\\[({⟨（].*?[])}⟩）]"), "").trim(), false)
                searchable?.setSearchText(s)
            }

            // Both query cases use the stored query, not the suggestion text.
            Submit.QUERY_FROM_BUTTON ->
                onQueryTextSubmit(query)

            Submit.QUERY -> submitSearchQuery(query, false)

            Submit.NOTHING -> {}
        }
    }

    fun setupSearchMenu(restore: Boolean, menu: Menu, @StringRes queryHintRes: Int = android.R.string.search_go,
                        itemDescrption: String? = null, textDescription: String? = null) {
        // The items are bound first because everything below reads searchItem and placeholderItem.
        setPlaceholder(menu.findItem(R.id.placeholder))
        setSearchAction(menu.findItem(R.id.search))

        if (itemDescrption != null && searchItem != null)
            MenuItemCompat.setContentDescription(searchItem!!, itemDescrption)

        (searchItem?.actionView as? SearchView)?.apply {
            // Stored so the listener callbacks can reach the view.
            this@Search.searchView = this
            layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
            queryHint = queryHintRes.getTextResource()

            if (textDescription != null)
                findViewById<View>(R.id.search_src_text)?.contentDescription = textDescription

            setOnQueryTextListener(this@Search)
        }

        searchItem?.setOnActionExpandListener(this)

        // A screen that reports it is not searchable is treated the same as having no screen.
        val searchProgram = searchable?.takeIf { it.isSearchable() }

        searchItem?.isVisible = searchProgram != null
        // The search item and the placeholder are never visible together, and both stay hidden
        // when there is no searchable screen and canSearch is false.
        placeholderItem?.isVisible = searchProgram == null && canSearch()
        searchView?.setOnSuggestionListener(this)

        if (searchProgram == null) {
            // With no searchable screen a null submit is sent, as onMenuItemActionCollapse does to
            // clear a query.
            onQueryTextSubmit(null)
        } else if (searchProgram.currentQuery().isNotEmpty()) {
            // When the screen already holds a query, the view is expanded and filled with it
            // without submitting, and focus is cleared.
            searchItem?.expandActionView()
            searchView?.run {
                if (isIconified)
                    isIconified = false

                setQuery(searchProgram.currentQuery(), false)
                clearFocus()
            }
        }
    }
}
