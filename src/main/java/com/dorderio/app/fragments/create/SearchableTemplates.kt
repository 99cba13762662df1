/*
 * Supplies default search behaviour for screens that list layout formats. getSuggestionsList turns
 * a query into matching category and format suggestions plus search options, capped by a row
 * budget from the screen height unless all formats are shown. Picking the "More" suggestion calls
 * setShowingMoreFormats(true), refilters with the same query and reopens the dropdown. onStart may
 * expand search by default. Implementers supply the screen fragment, query, visibility and
 * expansion members that these defaults call.
 */
package com.dorderio.app.fragments.create

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.fetchUserAssetsForResume
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.postDelayed
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getResourcesConfiguration
import com.dorderio.core.base.getScreenSizeDp
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.pxToDp
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger
import com.dorderio.core.util.Search
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.view.SuggestionAdapter.SearchItem
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.concurrent.CancellationException

interface SearchableTemplates : Searchable {
    val screenFragment: ScreenFragment

    fun setShowingMoreFormats(showing: Boolean)
    val isAllFormatsShown: Boolean

    fun getSuggestionsList(
        query: String,
        formatCategories: List<FormatCategory>,
        extraOptions: MutableList<SearchItem>,
        includeQueriedOptions: Boolean
    ): ArrayList<SearchItem> {
        // An empty query returns an empty list and leaves extraOptions unchanged.
        val list = ArrayList<SearchItem>()
        if (query.isNotEmpty()) {
            // Add search option
            if (!hasMicroAppFlavor() || includeQueriedOptions || isWattpadFlavor)
                // extraOptions is the caller's list and is changed in place; this item and "More"
                // are added to it.
                extraOptions.add(
                    SearchItem("SEARCH_ALL_TEMPLATES", getString(R.string.search_s_in_all_templates, "'$query'"), titleColor = getColorRes(R.color.accent, null))
                )

            // As many 48dp rows as fit in 3/5 of the screen height left by the toolbars
            var maxItems = if (isAllFormatsShown) Int.MAX_VALUE
            else if (!screenFragment.isMainScreen && screenFragment.isLandscape) 0
            else (getScreenSizeDp(getResourcesConfiguration(), true, null)
                .y - ToolbarActivity.actionBarHeight.pxToDp() * 2) * 3 / 5 / 48

            // Categories keyed "ALL" never appear as campaigns and "PRINTABLE_FORMATS" contributes
            // no formats; a format matching in two categories appears once per category.
            val formatItems = ArrayList<SearchItem>().apply {
                // Campaigns matching query
                formatCategories.asSequence().filter { it.key != "ALL" && it.name.matchesQuery(query)
                }.forEach { category ->
                    add(SearchItem("CAMPAIGN${category.key}", getCategoryTitle(category), highlight = false))
                }
                // Formats matching query
                formatCategories.asSequence().filter {
                    it.key != "PRINTABLE_FORMATS" && it.isCategoryMatching(query)
                }.forEach { category ->
                    category.formats.asSequence()
                        .filter { isFormatMatching(it, query) }
                        .forEach {
                            add(SearchItem("FORMAT${it.key}", getFormatCategoryTitle(it, category), highlight = false))
                        }
                }
            }

            // When the budget can't hold the options plus one format row, the options go first and
            // the cap is lifted. Example: budget 2, one option, some formats gives 2 <= 2.
            if (maxItems <= extraOptions.size + if (formatItems.isNotEmpty()) 1 else 0) {
                list.addAll(extraOptions)
                maxItems = Int.MAX_VALUE
            }

            // Example: budget 6, 2 options, 10 formats gives 10 + 2 > 6, so "More" is prepended
            // and 6 - 3 = 3 formats are shown.
            if (formatItems.size + extraOptions.size > maxItems) {
                extraOptions.add(
                    0,
                    SearchItem("MORE_FORMATS", getTextResource(R.string.more))
                )
                // Reaching here implies the budget exceeds the options by at least two, so at
                // least one format is still shown after "More" is added.
                list.addAll(formatItems.take(maxItems - extraOptions.size))
            } else {
                list.addAll(formatItems)
            }

            // Search options go last unless they were already added first
            if (maxItems < Int.MAX_VALUE || isAllFormatsShown)
                // With all formats shown the budget starts at Int.MAX_VALUE, so that flag is what
                // still appends the options here.
                list.addAll(extraOptions)
        }

        return list
    }

    /**
     * A category matches by its own name or by any one of its formats.
     */
    fun FormatCategory.isCategoryMatching(query: String): Boolean {
        return name.matchesQuery(query) || formats.asSequence().any { isFormatMatching(it, query) }
    }

    private fun isFormatMatching(format: LayoutFormat, query: String): Boolean {
        // Width and height are compared as formatted decimals, so typing a number finds formats by
        // size.
        return format.name.matchesQuery(query) || formatDecimal(format.width).matchesQuery(query) || formatDecimal(format.height).matchesQuery(query)
    }

    fun getCategoryTitle(category: FormatCategory): String =
        if (category !is LayoutFormat || category.name.isNotEmpty()) category.name else category.dimensionsText

    fun getFormatCategoryTitle(format: LayoutFormat, category: FormatCategory): String =
        getString(R.string.s1_s2_in_brackets, format.name.ifEmpty { format.dimensionsText }, category.name)

    fun onStart() {
        // Only screens without a pager run this; nothing happens if the fragment has no activity.
        if (screenFragment.pager == null) {
            screenFragment.activity?.lifecycleScope?.launch(ioDispatcher) {
                val pager = this@SearchableTemplates as? Pager
                // A screen that isn't a Pager always qualifies, and a Pager only while reloading
                // pages; search must not already be visible.
                if ((pager == null || pager.isReloadingPages) && !isSearchVisible) {
                    // Without formats, search only opens for logged out users who haven't picked a paper unit yet
                    if (!Dorderio.formatsRepository.hasFormats) {
                        // A set Cache.unitFilter also keeps search closed.
                        if (!isNotLoggedIn || getUserPreferences().contains("paper_measure_unit"))
                            return@launch
                        else if (Cache.unitFilter != null)
                            return@launch
                    }

                    // The expansion changes views, so it is switched back to the main dispatcher.
                    withContext(mainDispatcher) {
                        setSearchExpandedByDefault(true)
                    }
                }
            }
        }
    }

    /** The user's assets are fetched again each time the screen resumes. */
    fun onResume() {
        // Launched in the fragment's lifecycleScope, so it is cancelled when the fragment is
        // destroyed.
        screenFragment.lifecycleScope.launch { fetchUserAssetsForResume() }
    }

    /** The search query is kept across recreation. */
    fun onSaveInstanceState(outState: android.os.Bundle) {
        Searchable.SearchMatcher.save(this, outState)
    }

    /** Applies the current query to the screen again (after the shown formats changed). */
    fun refreshSearch() = onSearchQueryChanged(currentQuery)

    /**
     * By default this toggles: it expands when search is hidden and collapses when visible, never
     * animated.
     */
    fun setSearchExpandedByDefault(expand: Boolean = !isSearchVisible) {
        setSearchExpanded(expand, false)
    }

    /**
     * These members are implemented by the screen and read by the defaults above.
     */
    override val isSearchVisible: Boolean
    override fun setSearchExpanded(expanded: Boolean, animate: Boolean)

    override val currentQuery: String

    /**
     * Non-SearchItem values and ordinary suggestions return SUGGESTION; only the two special ids
     * differ.
     */
    override fun onSuggestionSelected(suggestion: Any?): Search.Submit {
        (suggestion as? SearchItem)?.let { item ->
            when (item.id) {
                "SEARCH_ALL_TEMPLATES" ->
                    return Search.Submit.QUERY_FROM_BUTTON
                "MORE_FORMATS" -> {
                    // Changed before the refilter below, so the refilter runs after the change.
                    setShowingMoreFormats(true)

                    (screenFragment.activity as? Search)?.let { search ->
                        search.onQueryTextChange(search.query) // Refilter suggestions with the same query
                        // Reapplies the unchanged query to the screen's content, not just the
                        // dropdown.
                        refreshSearch()
                        // Reopen the dropdown once the suggestions have been updated
                        postDelayed(201L) {
                            try {
                                (search.searchView as? com.dorderio.core.view.SearchView)?.autoComplete?.let {
                                    // The dropdown is opened only when not already showing,
                                    // avoiding a second show call.
                                    if (!it.isPopupShowing)
                                        it.showDropDown()
                                }
                            } catch (e: Throwable) {
                                // Cancellation is rethrown so it is not logged as a failure; other
                                // errors are logged and otherwise ignored.
                                if (e is CancellationException) throw e
                                Logger.log(6, e)
                            }
                        }
                    }
                    return Search.Submit.NOTHING
                }
                else -> Unit
            }
        }

        return Search.Submit.SUGGESTION
    }
}
