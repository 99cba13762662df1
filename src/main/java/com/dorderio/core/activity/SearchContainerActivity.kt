/*
 * An activity container with a search action in its menu that keeps the typed query across
 * recreation under the "search_text" key. onCreate restores the query before the parent runs, and
 * onSaveInstanceState writes it back. Menu creation and the SearchView callbacks are passed to the
 * Search defaults, apart from submit and suggestion clicks.
 */
package com.dorderio.core.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import com.dorderio.core.util.Search
import com.dorderio.core.R.menu as MenuRes

open class SearchContainerActivity : ContainerActivity(), Search {

    override val menuRes get() = MenuRes.search

    override var query: String = ""
    override var searchView: SearchView? = null
    override var searchItem: MenuItem? = null
    override var placeholderItem: MenuItem? = null

    override fun setSearchAction(item: MenuItem?) { searchItem = item }
    override fun setPlaceholder(item: MenuItem?) { placeholderItem = item }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate, so query already holds the saved text while the parent
        // sets up the screen. The !! relies on onSaveInstanceState always storing a non-null
        // String.
        if (savedInstanceState?.containsKey("search_text") == true)
            query = savedInstanceState.getString("search_text")!!

        super.onCreate(savedInstanceState)
    }

    /**
     * The search menu is set up after the parent inflates the menu, and the parent's return value
     * is passed through unchanged.
     */
    override fun onCreateOptionsMenu(menu: Menu) = super.onCreateOptionsMenu(menu).also { setupSearchMenu(it, menu) }

    override fun onQueryTextSubmit(s: String?) = submitSearchQuery(s, true)

    override fun onQueryTextChange(s: String?) = super.onQueryTextChange(s)

    override fun onMenuItemActionExpand(item: MenuItem) = super.onMenuItemActionExpand(item)

    override fun onMenuItemActionCollapse(item: MenuItem) = super.onMenuItemActionCollapse(item)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("search_text", query)
    }

    /**
     * Both suggestion callbacks return true, which tells SearchView that the event is handled and
     * stops its default suggestion handling. A click is passed to onSuggestionClicked.
     */
    override fun onSuggestionSelect(position: Int) = true
    override fun onSuggestionClick(position: Int): Boolean {
        onSuggestionClicked(position)
        return true
    }
}
