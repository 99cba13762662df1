/*
 * Builds and drives a tabbed pager of format categories for picking a template, with optional
 * settings and personalized header pages in front and an "add your own format" tab at the end.
 * fillPager either builds the pages from the cached format sections or calls refreshFromNetwork,
 * whose result comes back through onRefreshed and ends in updatePager. fillPagerFromCache filters
 * the sections into categories, and filterPager turns them into pageItems and pages and picks the
 * tab to select. onBindPage then gives each page fragment its category and this screen's
 * arguments, mapping a pager position to pageItems by subtracting headerCount. Search suggestions,
 * EventBus commands and the automation button all read the same categories, pageItems and selected
 * page, so these lists must be rebuilt together.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Cache
import com.dorderio.app.model.cacheProject
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.FormatConfig
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.updateCachedProject
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.canUseCustomFormats as allowsCustomFormats
import com.dorderio.app.utilities.isInCompanyFlow as isCampaignUser
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.isPrintEnabled as printSizesEnabled
import com.dorderio.app.utilities.isNotLoggedIn as isPreviewMode
import com.dorderio.app.utilities.test.create
import com.dorderio.core.base.*
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.*
import com.dorderio.core.view.LimitedViewPager
import com.dorderio.core.view.SuggestionAdapter
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_create.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.okButton
import com.dorderio.core.util.ColorUtils2

/**
 * Both supertypes implement several lifecycle and search callbacks, so the overrides below call
 * each one with an explicit super<...> qualifier.
 */
@StabilityInferred(parameters = 0)
class Create : ProfileDismissListener(), SearchableTemplates {
    /**
     * Assigned in onAttach. Reading any of these lateinit properties before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sizeRepository: SizeRepository
    lateinit var designRepository: DesignRepository
    lateinit var formatsRepository: FormatsRepository
    lateinit var expensesRepository: ExpensesRepository
    lateinit var coroutineScope: CoroutineScope

    /**
     * Taken from the ordinal in argTemplatesCollection. When it is null, fillPagerFromCache keeps
     * every section, except that outside showAll a restricted library drops automated categories
     * the company does not own; a null collection also keeps the synthetic ALL category.
     */
    var collection: TemplateCollection? = null
    var project: Project? = null
    /**
     * Parsed from argRestrictions in onCreate, and passed as a string to every category page in
     * onBindPage.
     */
    var restrictions: JSONObject? = null
    /**
     * Read from argShowAll. Combined with isStaff, it switches the source to the default format
     * sections and a fixed company id, and it always hides the personalized header page.
     */
    var showAll: Boolean = false
    override val screen: Screen = Screen.CREATE
    /**
     * Index into pageItems of the tab to select, not a pager position. The pager position is
     * headerCount plus this value.
     */
    private var tabIndex = defaultPage
    /**
     * All categories kept after the collection and enterprise filters, with the synthetic ALL
     * category first when isAllTemplates is true. pageItems holds the ones that got a page.
     */
    private val categories = ArrayList<FormatCategory>()

    // Categories backing the category pages, in the order of their tabs after the header tabs
    private val pageItems = ArrayList<FormatCategory>()

    /**
     * One-shot flag. It is set after a successful fetch so that the next read of isSearchVisible
     * returns false, and that read clears it.
     */
    private var skipEmptyCheck = false
    override var searchExpanded = false

    /**
     * Overwritten from argPickTemplateFlowType when present. Only the CREATE flow fetches first
     * for a linked format and, in fillPagerFromCache, redirects when the format has no page.
     */
    private var pickTemplateFlow = PickTemplateFlow.CREATE
    /**
     * Position in pageItems of the page that must open formatToOpen, or -1. onBindPage uses it
     * once and resets it.
     */
    private var formatPageIndex = -1
    /**
     * Key or numeric id of a format to open. It comes from argFormatToOpen or is picked by
     * filterPager from the query, and it is cleared once a page takes it or fillPagerFromCache
     * gives up on it.
     */
    private var formatToOpen: String? = null
    /**
     * The JvmName gives the setter the JVM name updateSearchText instead of the default setter
     * name.
     */
    @Suppress("INAPPLICABLE_JVM_NAME") @set:JvmName("updateSearchText")
    override var searchText: String = ""
    override var filterText: String = ""
    /**
     * Set after the first successful fetch. From then on, submitting a query no longer triggers a
     * refetch in onQueryTextSubmit.
     */
    private var automationDone = false

    override val layoutId: Int
        get() = R.layout.fragment_create

    /** The repositories are the app's single instances, set before the screen is created. */
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // Fragment lifecycle runs onAttach before onCreate and onCreateView, so the code below can
        // use these repositories.
        sizeRepository = com.dorderio.app.Dorderio.sizeRepository
        designRepository = com.dorderio.app.Dorderio.designRepository
        formatsRepository = com.dorderio.app.Dorderio.formatsRepository
        expensesRepository = com.dorderio.app.Dorderio.expensesRepository
    }

    /**
     * Reading returns the pager position of the tab at tabIndex; for example, two header pages and
     * tabIndex 3 give 5. Writing stores the value as tabIndex exactly as given.
     */
    override var pageCount: Int
        get() = headerCount + tabIndex
        set(value) {
            tabIndex = value
        }

    override val fragment: ScreenFragment
        get() = this

    override val isPagerEnabled: Boolean
        get() = true

    override fun isSuggestionEnabled() = true

    /**
     * The settings tab and the personalized tab each add one leading header page. Category pages
     * start at this offset, so changing this changes every position-to-category mapping. Once the
     * pages are built it is the header pages they hold: the account read here (the user's details)
     * can change before the pager shows them.
     */
    private val headerCount: Int
        get() = if (pages.isNotEmpty()) pages.takeWhile { it == Screen.BLANK || it == Screen.PLACEHOLDERS }.size else
                (if (!hideFormatSettings && (!isEnterpriseUser || allowsCustomFormats && !isRestrictedLibrary && (!isStaff || !showAll))) 1 else 0) +
                (if (hasPersonalizedTemplates && !showAll) 1 else 0)

    /**
     * True when showAll is set, when there is no micro app, or when the micro app shows the all
     * tab, and also the collection is null or a broad one. AUTOMATED and TOOLS never get the ALL
     * category.
     */
    private val isAllTemplates: Boolean
        get() {
            val app = microApp
            if (showAll || app == null || app.showAllTab) {
                // This when is used as an expression over an enum, so it must stay exhaustive: a
                // new TemplateCollection value will not compile until it is placed in a branch.
                return when (collection) {
                    null,
                    TemplateCollection.ALL,
                    TemplateCollection.PRINTABLES,
                    TemplateCollection.SOCIAL_MEDIA,
                    TemplateCollection.BUSINESS,
                    TemplateCollection.MARKETING -> true
                    TemplateCollection.AUTOMATED,
                    TemplateCollection.TOOLS -> false
                }
            }
            return false
        }

    /**
     * Adds one extra header only for enterprise users outside showAll who have a narrowed
     * collection and an unrestricted library.
     */
    override val extraHeaderCount: Int
        get() = if (!showAll && !isAllTemplates && isEnterpriseUser && !isRestrictedLibrary) 1 else 0

    /**
     * The in-pager search bar is offered only to enterprise users whose page list starts with no
     * header page.
     */
    override val hasSearchBar: Boolean
        get() = isEnterpriseUser && headerCount == 0 && super.hasSearchBar

    override val showsSearch: Boolean
        get() = showAll || !isEnterpriseUser || isStaff

    /**
     * An enterprise user with exactly one category and no header page navigates back instead of
     * using tabs. setUpTabs then hides the tab layout, and fillPagerFromCache shows the back
     * button.
     */
    override val canNavigateBack: Boolean
        get() = isEnterpriseUser && categories.size == 1 && headerCount == 0

    // Also consumes the one-time skip flag set after a successful network refresh
    override val isSearchVisible: Boolean
        get() = if (skipEmptyCheck) {
            skipEmptyCheck = false
            // Otherwise it is true when the project is locked, when print sizes are enabled and
            // needed but none are stored, or when the sections read are empty (the default ones
            // for staff in showAll). fillPager and onQueryTextSubmit treat true as a need to
            // refetch.
            false
        } else project?.isLocked == true
                || sizeRepository.getPrintSizes().isEmpty() && printSizesEnabled && (showAll || !isEnterpriseUser)
                || (if (showAll && isStaff)
            formatsRepository.getDefaultFormatSections()
        else
            formatsRepository.readFormatsSections()
            ).isEmpty()

    /**
     * Finishes a refreshFromNetwork call. A non-voluntary refresh builds pages only if none exist
     * yet, or shows the refresh button on failure. A voluntary one hides the progress, then either
     * reports that categories are missing or rebuilds the pager. After a success with print
     * enabled, it refetches the standard sizes and rebuilds only if the print size structure
     * changed.
     */
    private suspend fun onRefreshed(voluntaryRefresh: Boolean, updated: Boolean, success: Boolean) {
        // Reads printSizesStructure off the main thread. It is read before and after the size
        // fetch so the two results can be compared.
        suspend fun getPrintSizesStructure() = withContext(backgroundDispatcher) {
            printSizesStructure
        }

        if (!voluntaryRefresh) {
            if (success) {
                activity?.let {
                    ensureCacheLoaded(it, false) {
                        // Pages not built yet are built from the fetched formats (fillPager adds them). Pages the cache
                        // built meanwhile stay: made again, their page fragments would lose the format a link opened.
                        if (pages.isEmpty())
                            updatePager(true, true)
                    }
                }
            } else {
                setMainProgressVisibility(View.GONE)
                bRefresh?.visibility = View.VISIBLE
            }
        } else {
            setMainProgressVisibility(View.GONE)

            // Nothing changed. If there are no categories at all, the user gets the refresh button
            // and then either the campaign path in checkHasFormats or a support contact.
            if (!updated) {
                if (categories.isEmpty()) {
                    bRefresh?.visibility = View.VISIBLE

                    if (isCampaignUser)
                        checkHasFormats()
                    else
                        activity?.contactSupport("no_format_categories")
                }

                onPagesChanged()
            } else {
                // The data changed, so the pager is rebuilt; the selected tab is reset only when
                // there were no pages before.
                updatePager(true, pages.isEmpty())

                if (success) {
                    // Suspends briefly, so checkHasFormats runs in a later dispatch than the
                    // rebuild above.
                    delay(1L)
                    checkHasFormats()
                }
            }
        }

        // Print sizes are refreshed only after a successful fetch with print enabled.
        if (!success || !printSizesEnabled)
            return

        // Outside showAll, a micro app without printable formats needs no print sizes.
        if (!showAll) {
            val app = microApp
            if (app != null && !app.hasPrintableFormats)
                return
        }

        val printSizes = getPrintSizesStructure()

        if (!sizeRepository.fetchStandardSizes().success)
            return

        // The structures are compared by equality: if the fetch added a size they differ and the
        // pages are rebuilt, while equal structures leave the pager as it is.
        if (printSizes != getPrintSizesStructure())
            updatePager(true, pages.isEmpty())
    }

    override fun onQueryChanged(query: String) {
    }

    /**
     * When the query is non-empty and the current page is a Formats page, adds one "search in this
     * format" entry in front of the suggestions. getSuggestionsList then merges it with
     * suggestions drawn from categories.
     */
    override fun getSearchItems(query: String): List<Any> {
        val searchItems: MutableList<SuggestionAdapter.SearchItem> = if (query.isNotEmpty()) {
            val page = (pageFragments[selectedPage] as? Formats)?.run {
                Pair(format, formats.getOrNull(selectedPage))
            } ?: Pair(null, null)

            val category = page.first
            val selectedFormat = page.second

            if (category == null)
                ArrayList()
            else {
                if (selectedFormat == null)
                    logW("No selected format detected")

                // Chooses the label. A format whose key ends in _ALL_FORMATS shows the category
                // name; otherwise the format's own name is used, then its dimensions text, then
                // the category name. For example, a format with no name but with dimensions text
                // gets that text.
                val formatName = if (selectedFormat != null && selectedFormat.key?.endsWith("_ALL_FORMATS") == true)
                    category.name
                else if (selectedFormat != null && selectedFormat.name.isNotEmpty())
                    selectedFormat.name
                else
                    selectedFormat?.dimensionsText?.takeIf { it.isNotEmpty() } ?: category.name

                // getSearchSubmitType looks for the model id SEARCH_CURRENT_FORMAT to submit the
                // query as plain text.
                arrayListOf(
                    SuggestionAdapter.SearchItem(
                        "SEARCH_CURRENT_FORMAT",
                        formatString(R.string.search_s1_in_s2_templates, "'$query'", formatName)
                    )
                )
            }
        } else ArrayList()

        return getSuggestionsList(
            query,
            categories,
            searchItems,
            showAll
        )
    }

    /**
     * Only the current-format entry submits as QUERY; every other suggestion uses the interface's
     * default.
     */
    override fun getSearchSubmitType(suggestion: Any?): Search.Submit =
        if ((suggestion as? SuggestionAdapter.SearchItem)?.modelId == "SEARCH_CURRENT_FORMAT")
            Search.Submit.QUERY
        else
            super<SearchableTemplates>.getSearchSubmitType(suggestion)

    /**
     * An empty query moves the pager off any header page after a short delay. A non-empty query
     * triggers a non-voluntary refetch while no fetch has succeeded, data is missing and the main
     * progress is not showing. The query is submitted in both cases.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (query.isEmpty())
            runDelayed(10L) {
                val headers = headerCount

                // For example, with two header pages and page 0 selected, page 2 (the first
                // category page) is selected.
                if (selectedPage < headers)
                    selectPage(headers)
            }
        else if (!automationDone && isSearchVisible) {
            val progress = view?.findViewById<View>(R.id.progressMain) ?: activity?.findViewById<View>(R.id.progressMain)
            if (progress == null || progress.visibility != View.VISIBLE)
                refreshFromNetwork(false)
        }

        submitQuery(this, query, true)
        return true
    }

    /**
     * Non-enterprise users, showAll and staff get a separate templates screen that carries the
     * query. Other users filter this pager in place through onQueryTextSubmit.
     */
    override fun openSearch(query: String): Boolean {
        if (query.isNotEmpty() && (!isEnterpriseUser || showAll || isStaff)) {
            toolbarActivity?.let { activity ->
                val fragment = Screen.TEMPLATES.create()
                ColorUtils2.withArgs(
                    fragment, *arrayOf<Pair<String, Any?>>(
                        "search_query" to query,
                        "argShowAll" to showAll,
                        "argProject" to project?.serialize(),
                        "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
                        "index" to index,
                        "argPickTemplateFlowType" to pickTemplateFlow
                    )
                )
                activity.showFragment(fragment, R.id.container, Transition.OPEN, true, true)
            }
        } else
            onQueryTextSubmit(query)

        return true
    }

    /**
     * Compares the suggestion with each page's category title first, then, for a matching
     * non-printable category, with each format's title. A format match selects the category page
     * and, 100 ms later when the child pager can exist, that format's own page. The first match
     * returns.
     */
    override fun onSuggestionClick(suggestion: String) {
        pageItems.forEachIndexed { i, category ->
            val page = headerCount + i

            if (getCategoryTitle(category) == suggestion) {
                selectPage(page)
                return
            } else if (category.isCategoryMatching(suggestion) && category.key != "PRINTABLE_FORMATS") {
                category.formats.forEach { format ->
                    if (getFormatCategoryTitle(format, category) == suggestion) {
                        selectPage(page)

                        runDelayed(100L) {
                            val formats = pageFragments[page] as? Formats

                            formats?.selectPage(
                                formats.formats.indexOfFirst { getFormatCategoryTitle(it, category) == suggestion }
                            )
                        }

                        return
                    }
                }
            }
        }
    }

    /**
     * Cancelling the search refetches the formats with the default arguments.
     */
    override fun onSearchCancelled() {
        refreshFromNetwork()
    }

    override fun onSearchOpened() {
    }

    override fun onTabsElevationNoop() {
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Runs after the base onCreateView has created tabLayout; the !! calls throw if it is
        // missing.
        tabLayout!!.setSelectedTabIndicatorColor(accentColor(activity))
        tabLayout!!.setTabTextColors(tabLayout!!.tabTextColors!!.defaultColor, accentColor(activity))
        setTabsElevation(false)

        // The refresh button always asks for a voluntary refresh.
        bRefresh.setOnClickListener { refreshFromNetwork(true) }

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Selections are ignored while isTabSelectionBusy is set.
                if (isTabSelectionBusy || tab == null)
                    return

                // Only BLANK tabs act here, and only while the screen is resumed and visible.
                // filterPager places them as the settings icon at position 0 and the add-format
                // text at the end.
                if (pages[tab.position] == Screen.BLANK && isResumed && isVisible) {
                    // Position 0 is the leading settings icon, so any later BLANK tab is the
                    // trailing add-format text.
                    val fromAddOwnFormatTabText = tab.position > 0

                    Analytics.logEvent(
                        "Customize formats",
                        mapOf("from" to if (fromAddOwnFormatTabText) "add own format text" else "settings icon")
                    )

                    // With size data missing, it is loaded first and the format dialog or screen opens then.
                    if (sizeRepository.categories.isEmpty() || sizeRepository.sizeLimits.isEmpty()) {
                        setMainProgressVisibility(View.VISIBLE)
                        // Uses the fragment's lifecycleScope, so the load is cancelled along with
                        // the fragment.
                        lifecycleScope.launch { onTabSelected(fromAddOwnFormatTabText) }
                    } else {
                        if (fromAddOwnFormatTabText) {
                            val activity = toolbarActivity ?: return
                            // Opens the add-format dialog, passing the collection's ordinal when
                            // there is a collection.
                            val dialog = DialogScreen.ADD_FORMAT.create()
                            collection?.run {
                                ColorUtils2.withArgs(dialog, *arrayOf<Pair<String, Any?>>("argTemplatesCollection" to ordinal))
                            }
                            activity.showDialogFragment(dialog, false)
                        } else {
                            val intent = activity?.let {
                                AnkoInternals.createIntent(
                                    it, FormatOrderActivity::class.java, arrayOf<Pair<String, Any?>>(
                                        "argCreateFlow" to true,
                                        "argTemplatesCollection" to (collection?.ordinal ?: -1)
                                    )
                                )
                            }
                            if (intent != null)
                                // onActivityResult turns an OK result for 6001 into
                                // cmdNotifyFormatsChanged.
                                startActivityForResult(intent, 6001)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        bAutomationAction.apply {
            // Shifts the button up by the bottom system inset so it sits above the system bar.
            onApplyInsets({ view, insets -> view.translationY = -insets.systemWindowInsetBottom.toFloat() }, this)

            setOnClickListener {
                // Finds the selected page's category; on a header page there is none, so nothing
                // is sent. The event is handled by this fragment's own
                // cmdStartTemplateAutomationActivity branch.
                pageItems.getOrNull(selectedPage - headerCount)?.let {
                    Event("cmdStartTemplateAutomationActivity", it.key, flag = true).send(0L)
                }
            }
        }
    }

    /**
     * greenrobot EventBus delivers a posted object to onEventMainThread methods with a matching
     * parameter type, on the main thread. Selecting the CREATE drawer item selects the page at
     * pageCount.
     */
    fun onEventMainThread(item: DrawerItemSpec) {
        if (item == DrawerItem.CREATE)
            selectPage(pageCount)
    }

    /**
     * Dispatches on the command string; any command not listed here goes to the toolbar activity's
     * handleEvent.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> {
                // Rebuilds only when the flag is set and the host activity is still running.
                if (event.flag == true) {
                    val activity = toolbarActivity
                    if (activity != null && activity.isRunning)
                        updatePager(true)
                }
            }

            "cmdFabPressed" -> {
                // Only the visible, alive screen reacts, and only when desktop features are
                // preferred.
                if (isVisibleToUser && isAlive && prefersDesktopFeatures) {
                    activity?.let {
                        AnkoInternals.createIntent(it, DesktopFeaturesActivity::class.java, arrayOf<Pair<String, Any?>>("argReason" to "Add template"))
                    }?.let { startActivity(it) }
                }
            }

            "cmdStartTemplateAutomationActivity" -> {
                // Looks up the category whose key is the event text; nothing happens unless it
                // exists and is automated.
                if (event.flag == true && isVisibleToUser && isAlive) {
                    val key = event.text
                    val category = if (key != null) categories.firstOrNull { it.key == key } else null

                    if (category != null && category.isAutomated) {
                        // Outside showAll, paid automation requires isAutomationEnabledForAndroid;
                        // otherwise the upgrade screen opens and nothing else happens.
                        if (!showAll && category.isPaid && !isAutomationEnabledForAndroid()) {
                            activity.openUpgrade("Automate collection")
                            return
                        }

                        // In showAll, free categories (or any category for staff) open
                        // MoreAppsActivity instead of the automation screen.
                        if (showAll && (!category.isPaid || isStaff)) {
                            if (showAll) {
                                activity?.let {
                                    AnkoInternals.createIntent(it, MoreAppsActivity::class.java, arrayOf<Pair<String, Any?>>())
                                }?.let { startActivity(it) }
                            }
                            return
                        }

                        // In every other case, the automation screen gets the category id as the
                        // campaign id and the category name as text.
                        activity?.let {
                            AnkoInternals.createIntent(
                                it, TemplateAutomationActivity::class.java, arrayOf<Pair<String, Any?>>(
                                    "argCampaignId" to category.id,
                                    "text" to category.name
                                )
                            )
                        }?.let { startActivity(it) }
                    }
                }
            }

            "cmdNotifyFormatsChanged" -> {
                // An event with extra set is handled only when its flag is true; one without extra
                // always rebuilds.
                if (event.extra != null && event.flag != true)
                    return

                updatePager(true)

                if (event.flag == true)
                    // The snackbar stays until dismissed, because it uses LENGTH_INDEFINITE.
                    showSnackbarRes(
                        R.string.all_materials_have_been_created,
                        Snackbar.LENGTH_INDEFINITE,
                        colorOf(R.color.green),
                        R.string.got_it
                    )

                // onPagesChanged is run through runDelayed with zero delay, not inline after
                // updatePager.
                runDelayed(0L) {
                    onPagesChanged()
                }
            }

            "cmdAutomationSuccess" -> {
                val message = event.data as? AutomationMessage ?: return

                // The campaign id is compared with category ids as a string. A flag of false also
                // requests a voluntary refetch.
                if (message.userId != null && message.campaignId != null) {
                    categories.firstOrNull { it.id == message.campaignId.toString() }?.isAutomationRunning = false

                    if (event.flag == false)
                        refreshFromNetwork(true)
                }
            }

            "cmdAutomationProgress" -> {
                val message = event.data as? AutomationMessage ?: return

                // Progress for another user, or without a campaign, is ignored.
                if (message.userId != userId || message.campaignId == null)
                    return

                val category = categories.firstOrNull { it.id == message.campaignId?.toString() } ?: return
                // Stores the event's number as the matching category's progress; an unknown
                // campaign id is ignored.
                category.automationProgress = event.number
            }

            else -> toolbarActivity?.let { it.handleEvent(event) }
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        searchExpanded = false
        return true
    }

    override fun onResume() {
        // Both supertypes supply this callback, so Kotlin requires each to be called through its
        // own super<...> qualifier.
        super<ProfileDismissListener>.onResume()
        super<SearchableTemplates>.onResume()

        // The title is the collection's title, or the generic prompt when there is no collection.
        collection?.let {
            activity?.setTitle(it.titleId)
        } ?: activity?.setTitle(R.string.select_a_template)

        // Recomputes the automation button's text and visibility for the selected page.
        updateAutomationButton()

        if (isVisibleToUser && prefersDesktopFeatures)
            runDelayed(0L) {
                toolbarActivity?.showFab()
            }
    }

    override fun onPause() {
        // Hidden on pause. updateAutomationButton decides visibility again on resume and on each
        // page change.
        bAutomationAction?.visibility = View.GONE
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ProfileDismissListener>.onSaveInstanceState(outState)
        super<SearchableTemplates>.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super<ProfileDismissListener>.onStart()
        super<SearchableTemplates>.onStart()
    }

    override fun onVisible(visible: Boolean) {
        super.onVisible(visible)

        if (visible && prefersDesktopFeatures) {
            runDelayed(0L) {
                toolbarActivity?.showFab()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = args

        (bundle.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
            pickTemplateFlow = it
        }

        // The !! assumes the key holds a string whenever it is present.
        if (bundle.containsKey("argRestrictions"))
            restrictions = JSONObject(bundle.getString("argRestrictions")!!)

        project = bundle.getProject()
        formatToOpen = bundle.getString("argFormatToOpen")
        showAll = bundle.getBoolean("argShowAll")
        if (bundle.containsKey("argTemplatesCollection"))
            // The stored ordinal must be a valid index into TemplateCollection.values(); otherwise
            // this throws ArrayIndexOutOfBoundsException.
            collection = TemplateCollection.values()[bundle.getInt("argTemplatesCollection")]

        // The two-argument onCreate runs only after the fields above are set from the arguments.
        onCreate(bundle, savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 6001 comes from FormatOrderActivity, started from the settings tab. OK results
        // for 1122 are passed to every page fragment.
        if (requestCode == 6001 && resultCode == Activity.RESULT_OK)
            Event("cmdNotifyFormatsChanged").send(0L)
        else if (requestCode == 1122 && resultCode == Activity.RESULT_OK) {
            for (i in 0 until pageFragments.size())
                pageFragments.valueAt(i).onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        activity?.title = collection?.let { getString(it.titleId) } ?: getString(R.string.select_a_template)
    }

    /**
     * Logs real tab switches. When stepping back one page by a click rather than a swipe, it
     * resets a Formats page to its first format. It then remembers the category for later visits
     * and updates the automation button.
     */
    override fun onPageSelected(position: Int) {
        val previousPage = selectedPage
        // Null on header pages; in that case the analytics tab value is the page's Screen name in
        // lower case.
        val category = pageItems.getOrNull(position - headerCount)

        if (position != selectedPage)
            Analytics.logEvent(
                "Switched campaign tab",
                mapOf("tab" to (category?.key ?: pages[position].name.toLowerCaseUS()))
            )

        // For example, tapping from page 4 to page 3 selects format 0 inside page 3; swiping keeps
        // that page's current format.
        if (position == previousPage - 1 && isAlive) {
            val pager = viewPager as? LimitedViewPager
            if (pager != null && !pager.lastSelectionFromSwipe)
                (pageFragments[position] as? Formats)?.selectPage(0)
        }

        super.onPageSelected(position)

        if (previousPage != position && category != null)
            // The key combines screen, showAll and collection, so each combination remembers its
            // own last tab; filterPager reads it back.
            userPrefs.put("prefsKeyLastTabFor_$screen$showAll${collection ?: ""}", category.key)

        updateAutomationButton()
    }

    /**
     * Header pages (BLANK and PLACEHOLDERS) get no arguments.
     */
    override fun onBindPage(position: Int, page: PageType?, pageFragment: ScreenFragment) {
        if (page == Screen.BLANK || page == Screen.PLACEHOLDERS)
            return

        // For example, with two header pages, position 2 binds pageItems[0].
        val index = position - headerCount
        val category = pageItems[index]

        ColorUtils2.withArgs(
            pageFragment, *arrayOf<Pair<String, Any?>>(
                "argPickTemplateFlowType" to pickTemplateFlow,
                "argShowAll" to showAll,
                "search_query" to filterText
            )
        )

        collection?.let { pageFragment.args.putInt("argTemplatesCollection", it.ordinal) }
        restrictions?.let { pageFragment.args.putString("argRestrictions", it.toString()) }

        // Pages that are not template pages get the category key; TEMPLATES and GRID_TEMPLATES
        // pages get the whole category under argLayoutFormat.
        if (page != Screen.TEMPLATES && page != Screen.GRID_TEMPLATES) {
            pageFragment.pageKey = category.key

            // Only the page chosen by filterPager receives the format to open, and only once,
            // because both fields are cleared afterwards. The !! requires formatToOpen to be
            // non-null whenever formatPageIndex is set.
            if (index == formatPageIndex) {
                pageFragment.args.putString("argFormatToOpen", formatToOpen!!)

                if (arguments?.containsKey("argTemplateId") == true)
                    pageFragment.args.putLong("argTemplateId", requireArguments().getLong("argTemplateId"))

                formatToOpen = null
                formatPageIndex = -1
            }
        } else
            pageFragment.args.putObject("argLayoutFormat", category)

        // Every category page gets the serialized project, this screen's index and the editor
        // page.
        if (project != null) {
            pageFragment.args.putString("argProject", project!!.serialize())
            pageFragment.index = this.index
            pageFragment.args.putInt("argEditorCurrentPage", args.getInt("argEditorCurrentPage"))
        }
    }

    override fun setUpTabs() {
        super.setUpTabs()

        // Tabs are hidden whenever canNavigateBack is true.
        tabLayout?.visibility = if (canNavigateBack) View.GONE else View.VISIBLE
    }

    /**
     * With resetPage, tabIndex is recomputed from the selected position before the base rebuild,
     * while headerCount still counts the old header pages.
     */
    override fun updatePager(force: Boolean, resetPage: Boolean) {
        if (resetPage)
            tabIndex = selectedPage - headerCount

        super.updatePager(force, resetPage)

        if (!hideFormatSettings) {
            val pages = pages

            // Page limits apply only when the settings tabs can be shown.
            if (pages.isNotEmpty() && (!isEnterpriseUser || !showAll && allowsCustomFormats && !isRestrictedLibrary)) {
                vp?.let { pager ->
                    // Keeps the trailing settings tab out of swipe range
                    val lastPage = if (!isCampaignUser && !isStaff) {
                        // For example, six pages ending in the add-format BLANK give a maxPage of
                        // 4, and a minPage of 1 keeps swiping off page 0. Campaign users and staff
                        // get no upper limit.
                        if (pages.last() == Screen.BLANK) pages.size - 2 else pages.size - 1
                    } else Int.MAX_VALUE

                    pager.minPage = 1
                    pager.maxPage = lastPage
                }
            }
        }
    }

    /**
     * Shows the progress and then, on the main thread, handles access issues, refetches a locked
     * project, fetches the formats, and passes the result to onRefreshed, loading account data
     * first when it is missing.
     */
    override fun refreshFromNetwork(voluntaryRefresh: Boolean, quiet: Boolean) {
        setMainProgressVisibility(View.VISIBLE)

        launchOnMain(lifecycleScope) {
            bRefresh?.visibility = View.GONE

            // When handleAccessIssues returns true, the refresh stops; the refresh button appears
            // only for a non-voluntary refresh with no categories.
            if (handleAccessIssues(activity)) {
                if (!voluntaryRefresh && categories.isEmpty())
                    bRefresh?.visibility = View.VISIBLE

                setMainProgressVisibility(View.GONE)
                return@launchOnMain
            }

            // A locked project is fetched again first. If that fails, the refresh stops with an
            // error toast and the refresh button.
            if (project?.isLocked == true) {
                val refreshedProject = designRepository.getProject(project!!.getEncodedId())

                if (refreshedProject != null) {
                    project = refreshedProject
                    activity.cacheProject(refreshedProject)
                } else {
                    setMainProgressVisibility(View.GONE)
                    bRefresh?.visibility = View.VISIBLE

                    toastError(R.string.we_could_not_process_your_request_at_this_time)
                    return@launchOnMain
                }
            }

            // Staff in showAll fetch a fixed company's formats; everyone else fetches the user's
            // company.
            val result = formatsRepository.fetchFormats(
                if (showAll && isStaff) "dorderio" else userCompanyId(),
                voluntaryRefresh,
                lifecycleScope
            )

            // A success makes the next isSearchVisible read return false once and stops
            // onQueryTextSubmit from refetching. With no activity, the coroutine returns without
            // calling onRefreshed.
            if (result.success) {
                skipEmptyCheck = true
                automationDone = true
                val activity = activity ?: return@launchOnMain
                TemplateAutomation.resumeDownloads(activity, silent = false)
            }

            // When account data is missing after a success, onRefreshed waits until the cache has
            // loaded.
            if (result.success && Cache.accountData == null) {
                activity?.let {
                    ensureCacheLoaded(it, false) {
                        onRefreshed(voluntaryRefresh, result.changed, result.success)
                    }
                }
                return@launchOnMain
            }

            onRefreshed(voluntaryRefresh, result.changed, result.success)
        }
    }

    override fun fillPager() {
        // The argument is removed once read, so a later fillPager does not follow the same link
        // again.
        val formatFromArgs = arguments?.getString("argFormatToOpen")
        if (formatFromArgs != null)
            arguments?.remove("argFormatToOpen")

        // In the CREATE flow, a link to a specific format always fetches first; only
        // PRINTABLE_FORMATS is opened from the cache.
        if (pickTemplateFlow == PickTemplateFlow.CREATE && formatFromArgs != null && formatFromArgs != "PRINTABLE_FORMATS") {
            refreshFromNetwork(false)
            return
        }

        // Checks whether formats are held for the current source, either the default sections for
        // staff in showAll or the current company's.
        val emptyFormats = if (showAll && isStaff)
            !formatsRepository.hasDefaultFormatSections()
        else
            !formatsRepository.hasFormatSectionsForCurrent()

        if (emptyFormats) {
            // Dispatched: the pages are rebuilt after the read, never inside a call that only counts them (hasFixedTabs),
            // which clears them again behind the pager's back.
            lifecycleScope.launch(UI) {
                val isEmptyCache = withContext(backgroundDispatcher) {
                    if (showAll && isStaff) formatsRepository.getDefaultFormatSections() else formatsRepository.readFormatsSections()
                }.isEmpty()

                // Each call that found no formats in memory (hasFixedTabs' counts too) gets here: only the first builds
                // the pages, as a rebuild would make the page fragments again without the format a link opened.
                if (isEmptyCache)
                    refreshFromNetwork(false)
                else if (pages.isEmpty())
                    updatePager(true, true)
            }
            return
        }

        val cachedCategories = if (showAll && isStaff)
            formatsRepository.getDefaultFormatSections()
        else
            formatsRepository.readFormatsSections()

        // The cache is empty after all. Pages are built from it only when no refetch is needed,
        // and exactly in that case the refetch is voluntary.
        if (cachedCategories.isEmpty()) {
            val refreshNeeded = isSearchVisible
            if (!refreshNeeded)
                fillPagerFromCache()

            refreshFromNetwork(!refreshNeeded)
            return
        }

        // Records whether pages existed before this build, so templates are fetched only for a
        // first build.
        val wasEmpty = pages.isEmpty()
        fillPagerFromCache()

        val companyId = if (showAll && isStaff) "dorderio" else userCompanyId()

        // The order matters: a needed refetch comes first, then a refetch for old sections
        // (skipped for staff in showAll), then the print, outdated and account checks.
        if (isSearchVisible)
            refreshFromNetwork(false)
        else if (showAll && isStaff || !formatsRepository.areFormatSectionsTooOld(companyId)) {
            // With print enabled but neither a stored paper unit nor a cached country code, a
            // voluntary refetch runs.
            if (isPrintEnabled && !userPrefs.contains("paper_measure_unit") && Cache.countryCode() == null)
                refreshFromNetwork(true)
            else if (formatsRepository.readFormatsSections(companyId).any { it.isOutdated })
                refreshFromNetwork(true)
            else if (Cache.accountData == null && !isPreviewMode) {
                activity?.let {
                    ensureCacheLoaded(it, false) { list ->
                        if (!list.isNullOrEmpty()) {
                            (0 until pages.size)
                                .map { i -> pageFragments[i] }
                                .filter { fragment -> fragment != null && fragment.hasContent() && fragment.isReady }
                                .forEach { fragment ->
                                    val recycler = fragment as? Recycler<*>
                                    if (recycler != null)
                                        recycler.refreshItems()
                                    else (fragment as? Pager)?.let { pager ->
                                        (0 until pager.getCount())
                                            .map { i -> pager.pageFragments[i] }
                                            .filter { child -> child != null && child.hasContent() && child.isReady }
                                            .forEach { child -> (child as? Recycler<*>)?.refreshItems() }
                                    }
                                }
                        }

                        if (wasEmpty)
                            formatsRepository.fetchAllFormatsTemplates(lifecycleScope, companyId, false)
                    }
                }
            } else if (wasEmpty)
                // Templates for all formats are fetched only for the first build of the pages.
                formatsRepository.fetchAllFormatsTemplates(lifecycleScope, companyId, false)
        } else
            refreshFromNetwork(true)

        // Runs after every path above; it acts only when the pager ended up with no pages.
        checkHasFormats()

        // Expenses are fetched once, in the background, when print is enabled and none are loaded
        // or cached.
        if (isPrintEnabled && !isExpensesLoaded && Cache.expenses.isEmpty()) {
            lifecycleScope.launch { expensesRepository.fetchExpenses() }
        }
    }

    /**
     * The button shows only when showsAutomationAction is true, the selected page is a category
     * page, the screen is visible to the user and the category is automated. Every other case
     * hides it.
     */
    private fun updateAutomationButton() {
        var updated = false

        if (showsAutomationAction) {
            val category = pageItems.getOrNull(selectedPage - headerCount)
            if (category != null) {
                bAutomationAction?.let {
                    it.text = formatString(R.string.auto_create_s, category.name)
                    it.visibility = if (!isVisibleToUser || !category.isAutomated) View.GONE else View.VISIBLE
                    updated = true
                }
            }
        }

        if (!updated)
            bAutomationAction?.visibility = View.GONE
    }

    /**
     * Does nothing while pages exist. Otherwise it clears an active filter, or re-enables
     * everything and rebuilds, or reports that there are no formats.
     */
    private fun checkHasFormats() {
        if (pages.size != 0)
            return

        if (filterText.isNotEmpty())
            // Filtering with an empty query rebuilds the pages from all enabled categories.
            filterPager("")
        else if (categories.isNotEmpty()) {
            toast(R.string.format_settings_override)

            for (category in categories) {
                // Every category and format is re-enabled before fillPager runs again, so the
                // rebuild does not depend on the user's format settings.
                category.setEnabled(true)
                for (format in category.formats)
                    format.setEnabled(true)
            }

            fillPager()
        } else {
            bRefresh?.visibility = View.VISIBLE

            if (isCampaignUser) {
                // Users with the campaigns_manage permission outside their own company get the
                // "create your own" text; others get the "not ready yet" text naming the company.
                val message = if (hasPermission("campaigns_manage") && !isOwnCompany)
                    string(R.string.there_are_no_campaigns_live_yet_you_can_create_campaigns_with_your_own_templates_etc)
                else
                    formatString(
                        R.string.there_are_no_campaigns_available_yet_s_is_working_on_getting_their_templates_ready_etc,
                        if (isOwnCompany) "Brightframe" else currentCompany.name
                    )

                showAlertDialog(alertCompat(message, null, CheckHasFormatsAlert))
            } else
                activity?.contactSupport("no_format_categories")
        }
    }

    /**
     * Rebuilds categories and pageItems from the stored sections, filtered by collection and
     * account type, then lets filterPager create the pages. If the requested format got no page,
     * it redirects or gives up.
     */
    private fun fillPagerFromCache() {
        setMainProgressVisibility(View.GONE)

        bRefresh?.visibility = View.GONE

        pageItems.clear()
        categories.clear()

        var baseFormatSections: List<FormatCategory> = if (showAll && isStaff)
            formatsRepository.getDefaultFormatSections()
        else
            formatsRepository.readFormatsSections()

        // A collection with a key list keeps each category whose key, or the key of any of its
        // formats, is listed.
        if (collection?.formatKeys != null) {
            baseFormatSections = baseFormatSections.asSequence()
                .filter { category ->
                    collection?.formatKeys!!.contains(category.key)
                            || category.formats.any { collection?.formatKeys!!.contains(it.key) }
                }
                .toList()
        } else {
            when (collection) {
                TemplateCollection.PRINTABLES -> baseFormatSections = baseFormatSections.filter { it.isPrintable }
                TemplateCollection.SOCIAL_MEDIA -> baseFormatSections = baseFormatSections.filter { it.isSocial }
                TemplateCollection.AUTOMATED -> baseFormatSections = baseFormatSections.filter { it.isAutomated }
                null -> if (!showAll && isRestrictedLibrary)
                    baseFormatSections = baseFormatSections.filter { !it.isAutomated || it.isCompanyOwned }
                else -> {
                }
            }
        }

        var sections: List<FormatCategory> = baseFormatSections.toMutableList().apply {
            // For the COLL micro app outside showAll, automated categories move to the front,
            // keeping their relative order.
            if (!showAll && microApp == MicroApp.COLL) {
                val automationFormats = filter { it.isAutomated }
                removeAll(automationFormats)
                addAll(0, automationFormats)
            }
        }

        // Enterprise users outside showAll without custom formats, or with a restricted library,
        // keep only company-owned categories. A restricted library otherwise only drops the
        // collage collection.
        if (isEnterpriseUser && !showAll && (!allowsCustomFormats || isRestrictedLibrary))
            sections = sections.filter { it.isCompanyOwned }
        else if (isRestrictedLibrary)
            sections = sections.filter { it.key != "COLLAGE_COLLECTION" }

        categories.addAll(sections)

        // The synthetic ALL category has only a key and a name; filterPager gives it the
        // ALL_TEMPLATES page.
        if (isAllTemplates)
            categories.add(0, FormatCategory().apply {
                key = "ALL"
                name = string(R.string.all)
            })

        if (canNavigateBack) {
            toolbarActivity?.run {
                if (canShowBackButton())
                    setBackButtonVisible(true)
            }
        }

        filterPager(filterText)

        // No page took the requested format. In the CREATE flow, enterprise users are sent to the
        // MORE drawer item with the format in the activity intent, non-enterprise campaign users
        // go through convertCampaignToPaywall, and others get a toast. Outside CREATE nothing is
        // shown, and the request is dropped in every case.
        if (formatToOpen != null && formatPageIndex < 0) {
            if (pickTemplateFlow == PickTemplateFlow.CREATE) {
                if (isEnterpriseUser && !showAll) {
                    activity?.intent?.putExtra("argFormatToOpen", formatToOpen!!)

                    if (arguments?.containsKey("argTemplateId") == true)
                        activity?.intent?.putExtra("argTemplateId", requireArguments().getLong("argTemplateId"))

                    EventBus.getDefault().post(DrawerItem.MORE)
                } else if (!isEnterpriseUser && isCampaignUser) {
                    activity?.convertCampaignToPaywall(
                        1L,
                        arrayOf<Pair<String, Any?>>(
                            "argFormatToOpen" to formatToOpen!!,
                            "argTemplateId" to arguments?.getLong("argTemplateId")
                        )
                    )
                } else {
                    toast(R.string.could_not_open_format)
                }
            }

            formatToOpen = null
        }
    }

    /**
     * Chooses which categories get pages for the query, appends them and the header pages, records
     * which page must open formatToOpen, picks tabIndex, and may launch PickTemplateActivity for a
     * restricted template.
     */
    private fun filterPager(query: String) {
        // A numeric request such as "42" is compared with ids; a key such as "flyer" gives
        // NumberFormatException and is compared with keys.
        val formatToOpenId = try {
            formatToOpen?.toLong()
        } catch (e: NumberFormatException) {
            null
        }

        var matchingFormat: LayoutFormat? = null

        // Records the last LayoutFormat that matched; it is later sent to PickTemplateActivity.
        fun matchesFormatToOpen(element: FormatCategory): Boolean {
            val matches = if (formatToOpenId != null)
                element.id == formatToOpenId.toString()
            else
                element.key == formatToOpen

            if (matches && element is LayoutFormat)
                matchingFormat = element

            return matches
        }

        // PRINTABLE_FORMATS matches only its own category. Any other request matches a category
        // that is itself the format or contains it.
        fun containsFormatToOpen(category: FormatCategory): Boolean =
            if (formatToOpen == "PRINTABLE_FORMATS")
                category.key == "PRINTABLE_FORMATS"
            else
                formatToOpen != null && (
                        (category as? LayoutFormat)?.let { matchesFormatToOpen(it) } == true
                                || category.formats.any { matchesFormatToOpen(it) }
                        )

        // Categories fully matching the query take priority; only if there are none do the rules
        // below apply.
        val categoriesOrFormatsFullyMatchingQuery = categories.asSequence()
            .filter(CategoriesOrFormatsFullyMatchingQuery(query))
            .toList()

        var enabledCategories = categoriesOrFormatsFullyMatchingQuery

        if (enabledCategories.isEmpty()) {
            enabledCategories = categories.filter { category ->
                if (category.key == "ALL")
                    query.isEmpty()
                else if (!category.isEnabled())
                    false
                else if (category.formats.isEmpty())
                    true
                else {
                    // Outside printables and campaigns, a format counts only if it is enabled and
                    // its id is not "0"; otherwise the EnabledCategoriesEnabled::get predicate
                    // decides.
                    val isShown: (LayoutFormat) -> Boolean = if (category.key != "PRINTABLE_FORMATS" && !isCampaignUser)
                        { format -> format.isEnabled() && format.id != "0" }
                    else
                        EnabledCategoriesEnabled::get

                    category.formats.asSequence().any(isShown)
                }
            }
        }

        // A query (other than the printables label) with no requested format picks the first fully
        // matching format of a non-printable category as the format to open.
        if (query.isNotEmpty() && query != string(R.string.printables) && formatToOpen == null) {
            for (category in enabledCategories) {
                if (category.key != "PRINTABLE_FORMATS") {
                    val format = category.formats.firstOrNull(FilterPagerFormatsFullyMatchingQuery(query)) ?: continue
                    formatToOpen = format.key
                    break
                }
            }
        }

        // If no enabled category holds the format to open, every category gets a page, so the link
        // still has a page to open.
        val pageCategories = if (formatToOpen != null) {
            if (enabledCategories.any { containsFormatToOpen(it) })
                enabledCategories
            else
                categories
        } else
            enabledCategories

        var index = -1

        pageCategories.forEachIndexed { i, category ->
            pageItems += category

            // The first rule that holds picks the page type. Restricted libraries use a grid for
            // formats outside the listed set, and a real id with a sample URL (or any campaign
            // user) gives TEMPLATES.
            val pageType = when {
                category.key == "ALL" -> Screen.ALL_TEMPLATES
                category !is LayoutFormat -> Screen.FORMATS
                !showAll && isRestrictedLibrary && FormatConfig.listedFormats()?.let { category.key !in it } == true ->
                    Screen.GRID_TEMPLATES
                isCampaignUser || category.id != "0" && category.sampleUrl != null -> Screen.TEMPLATES
                else -> Screen.GRID_TEMPLATES
            }

            // Greeting cards are titled as postcards only in the PSTC micro app outside showAll.
            addPage(
                pageType,
                if (!showAll && category.key == "greeting_cards" && microApp == MicroApp.PSTC)
                    string(R.string.app_postcards)
                else
                    category.name,
                analyticsId = when (category.key) {
                    "ALL" -> create.button.all.key
                    "CUSTOM_FORMATS" -> create.button.custom.key
                    else -> create.button.key(category.key)
                }
            )

            // formatPageIndex and index both point at that category, and a later match overwrites
            // an earlier one.
            if (containsFormatToOpen(category)) {
                formatPageIndex = i
                index = i
            }
        }

        // When no page matched, this searches categories themselves by id or key.
        if (formatToOpen != null && formatPageIndex < 0) {
            categories.forEachIndexed { i, category ->
                if (matchesFormatToOpen(category)) {
                    formatPageIndex = i
                    index = i
                }
            }
        }

        // A requested format counts as an explicit tab choice, so the remembered tab is not used.
        var tabPicked = formatToOpen != null

        // A category whose name equals the query, ignoring case, becomes the tab. Printables count
        // only when the query is exactly the printables label.
        if (query.isNotEmpty() && formatToOpen == null) {
            val matchIndex = enabledCategories.indexOfFirst {
                isNameMatch(it, query) && !(it.key == "PRINTABLE_FORMATS" && query != string(R.string.printables))
            }

            if (matchIndex > -1) {
                index = matchIndex
                tabPicked = true
            }
        }

        val pages = pages

        if (pages.isNotEmpty()) {
            // Same rule as the page limits in updatePager; the settings pages exist only when this
            // holds.
            val showSettings = !hideFormatSettings && (!isEnterpriseUser || !showAll && allowsCustomFormats && !isRestrictedLibrary)

            if (showSettings)
                // Inserted at position 0, ahead of all categories, which shifts every category
                // page by one.
                addPage(
                    Screen.BLANK,
                    iconId = R.drawable.ic_filter_24dp,
                    analyticsId = create.button.settings.key,
                    position = 0
                )

            if (hasPersonalizedTemplates && !showAll)
                // Placed after the settings page when there is one, so header pages always come
                // first.
                addPage(
                    Screen.PLACEHOLDERS,
                    "Personalized",
                    analyticsId = create.button.personalized.key,
                    position = if (showSettings) 1 else 0
                )

            // The add-format tab goes at the end; onTabSelected tells it from the settings icon by
            // its non-zero position.
            if (!isCampaignUser && showSettings && !isStaff && collection?.formatKeys == null && collection != TemplateCollection.AUTOMATED)
                addPage(
                    Screen.BLANK,
                    R.string.add_your_own_format,
                    analyticsId = create.button.addYourOwnFormat.key
                )

            // On a fresh build with no explicit choice, the remembered tab for this screen,
            // showAll and collection wins.
            if (!isRestored && !tabPicked) {
                val lastTabKey = userPrefs.getString("prefsKeyLastTabFor_$screen$showAll${collection ?: ""}", null)
                val lastTabIndex = if (lastTabKey != null) pageItems.indexOfFirst { it.key == lastTabKey } else -1

                if (lastTabIndex > -1)
                    index = lastTabIndex
                else if (!keepSelectedPage) {
                    val firstIndex = pageItems.indexOfFirst {
                        if (collection == TemplateCollection.SOCIAL_MEDIA)
                            it.key?.contains("social") == true
                        else
                            it !is LayoutFormat && (!showAll || !isEnterpriseUser || !it.isCompanyOwned)
                    }

                    // For example, with no matching category, firstIndex -1 gives a defaultIndex
                    // of 0. With selectedPage 5 and two header pages, index 3 is kept unless there
                    // is a query or index is not below pages.size.
                    val defaultIndex = max(0, firstIndex)
                    index = selectedPage - headerCount

                    if (query.isNotEmpty() || defaultIndex >= index || index >= pages.size)
                        index = defaultIndex
                }

                // With nothing chosen and printables last among the categories, index 1 is
                // selected.
                if (index < 0) {
                    if (categories.lastOrNull()?.key == "PRINTABLE_FORMATS")
                        index = 1
                }
            }

            // -1 leaves tabIndex unchanged.
            if (index > -1)
                tabIndex = index
        }

        // Only on a fresh build: a restricted template with several formats, or any restricted
        // template for a campaign user, opens PickTemplateActivity with all the arguments after
        // 500 ms.
        if (!isRestored && args.containsKey("argRestrictedTemplate")) {
            val restrictedTemplate = args.getObject("argRestrictedTemplate", ModelTypeToken())

            if (restrictedTemplate != null && (isCampaignUser || restrictedTemplate.formats.size > 1)) {
                runDelayed(500L) {
                    val activity = activity

                    if (activity != null) {
                        this.activity?.let {
                            AnkoInternals.createIntent(it, PickTemplateActivity::class.java, arrayOf<Pair<String, Any?>>())
                        }
                            ?.putExtras(args)
                            ?.putExtra("argShowSet", true)
                            ?.putExtra("argLayoutFormat", matchingFormat?.toJson())
                            ?.let { activity.startActivityForResult(it, 9200) }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The ALL category never matches a name. The comparison ignores case, so a query of
         * "flyers" matches a category named "Flyers".
         */
        fun isNameMatch(category: FormatCategory, query: String) =
            category.key != "ALL" && category.name.equals(query, ignoreCase = true)
    }
}
