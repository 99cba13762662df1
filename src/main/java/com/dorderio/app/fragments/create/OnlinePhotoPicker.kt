/*
 * Searches online stock images for a picker screen and routes a tapped image to licensing,
 * checkout, brand-kit assets, a new design, a slideshow or the base picker's selection. The search
 * state lives in fields that both the SearchOptions interface and fetchItems read: the query text,
 * the category, and the provider, cost, collection and orientation sets. Together with company and
 * stock-support marks, this state forms the cache key for stored results. fetchItems searches on
 * the IO dispatcher, updates licences and posts rows back on the main dispatcher only while that
 * key is unchanged. Events keep the query in step across pickers and redraw rows when licences or
 * payments change. select runs a fixed order of checks before it falls back to the base picker.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Constants
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.domain.GetUpdatedLicensesUseCase
import com.dorderio.app.domain.SearchOptionsUseCase
import com.dorderio.app.domain.marketplaceMedia
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable as Licensable
import com.dorderio.app.model.Media
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.pagingInfo
import com.dorderio.app.utilities.AppInfo as Branding
import com.dorderio.app.utilities.backgroundRemovalSupported
import com.dorderio.app.utilities.getDesignSizeLimitsAndCreateDesignFromImage
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.fragments.create.isAssetPickerMode
import com.dorderio.app.utilities.isSimpleMode
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showLicenseConfirmation
import com.dorderio.app.utilities.showRemoveBackgroundOption
import com.dorderio.app.fragments.create.showsNoResultsMessage
import com.dorderio.app.utilities.slideshowsEnabled
import com.dorderio.app.utilities.supportsSvgTemplates as svgSupported
import com.dorderio.app.utilities.test.discoverImages
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.toastSearchFailed
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.applyBottomInsets
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.getListPref
import com.dorderio.core.base.getLongPref
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.preferences
import com.dorderio.core.base.putLongPref
import com.dorderio.core.base.putStringPref
import com.dorderio.core.base.selectableBackground
import com.dorderio.core.base.string
import com.dorderio.core.util.Links
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.asUri
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.callerId
import com.dorderio.core.util.inflate
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isStillAttached
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.view.MenuPopup
import com.dorderio.presentations.R
import java.net.URLEncoder
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.isShutterstockSupported
import androidx.fragment.app.FragmentActivity
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.dynamic.VideoEditorActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Takes the list, paging and default selection from StockMediaPicker and implements SearchOptions,
 * so the shared search options dialog can read and write this picker's filters and config.
 */
open class OnlinePhotoPicker : StockMediaPicker(), SearchOptions {
    /**
     * Public and mutable, so another repository can be assigned before use; by default it comes
     * from the Dorderio singleton, like the fields below.
     */
    var designRepository: DesignRepository = Dorderio.designRepository

    var sizeRepository: SizeRepository = Dorderio.sizeRepository

    /**
     * Bound to the shared repository, with marketplaceMedia passed by reference; fetchItems hands
     * it every filter set and the config for each page.
     */
    var searchOptionsUseCase: SearchOptionsUseCase<Media> = SearchOptionsUseCase(Dorderio.repository, ::marketplaceMedia)

    var getUpdatedLicensesUseCase: GetUpdatedLicensesUseCase = GetUpdatedLicensesUseCase()

    /**
     * When non-null, search settings are hidden and a new search string triggers search() instead
     * of refresh(). It also accepts that string while the picker is invisible, as long as the
     * toolbar activity is resumed.
     */
    override var searchSource: String? = null

    /**
     * Set from outside; setItems clears it and calls restorePreferences once the cached filter
     * options are non-empty, so the restore runs once per flag.
     */
    override var refreshPending = false

    /**
     * When set and SVG templates are unsupported, items whose url ends in ".svg" (any case) are
     * dropped from both setItems and appended pages. A licence from addToAssets is then also taken
     * without the confirmation dialog.
     */
    override var hideSvgs = false

    /**
     * Filters each appended page as setItems does: a page of 30 with 2 SVG urls hands 28 items to
     * the base with the same start index. Items with a null url are kept, because the safe call
     * yields null, which is not true.
     */
    override fun addItemsFiltered(elementsStartingAtIndex: Int, items: Collection<Media>) = super.addItemsFiltered(
        elementsStartingAtIndex,
        if (hideSvgs && !svgSupported)
            items.filter { it.url?.endsWith(".svg", true) != true }
        else
            items
    )

    /**
     * A null list passes through unfiltered.
     */
    override fun setItems(items: Collection<Media>?) {
        super.setItems(
            if (items != null && hideSvgs && !svgSupported)
                items.filter { it.url?.endsWith(".svg", true) != true }
            else
                items
        )

        // Runs on the main thread after the rows are set. The flag is cleared before
        // restorePreferences, so a second setItems won't restore again.
        lifecycleScope.launchOnMain {
            if (refreshPending && Cache.searchFilterOptions.isNotEmpty()) {
                refreshPending = false
                restorePreferences()
            }
        }
    }

    override val screen = Screen.ONLINE_PHOTO_PICKER

    /** The marketplace config the search options (filters) are read from; null until loaded. */
    var marketplaceConfig: SearchOptions.MarketplaceConfig? = null

    /**
     * A non-empty category replaces the default queries and the key suffix, with hyphens turned
     * into spaces ("hot-air" becomes "hot air"); typed text still wins over it.
     */
    override var category = ""

    /**
     * Passed as the section to every search; starts empty rather than at searchSectionUrl.
     */
    override var searchSection: String? = ""

    override val searchSectionUrl: String
        get() = "business/marketplace/search/Image"

    /**
     * True only for the illustration path; the default image path gives false.
     */
    override val isIllustrationSection: Boolean
        get() = searchSection == "business/marketplace/search/Illustration"

    /**
     * An empty provider set means no search at all: cachedItems returns an empty list and
     * fetchItems skips the request.
     */
    private var providerSet: MutableSet<String> = HashSet()

    override val providerFilter: Set<String>
        get() = providerSet

    /**
     * Stores the caller's set itself, not a copy, so later changes to it show in providerFilter.
     */
    override fun setProviderFilter(it: HashSet<String>) {
        providerSet = it
    }

    private var costSet: MutableSet<String> = HashSet()

    override val costFilter: Set<String>
        get() = costSet

    override fun setCostFilter(it: Set<String>) {
        // A set that is already mutable is kept by reference; any other set is copied into a new
        // mutable set, so getCosts can hand out a MutableSet.
        costSet = it as? MutableSet<String> ?: it.toMutableSet()
    }

    private var collectionSet: MutableSet<String> = HashSet()

    override val collectionFilter: Set<String>
        get() = collectionSet

    override fun setCollectionFilter(it: HashSet<String>) {
        collectionSet = it
    }

    private var orientationSet: MutableSet<String> = HashSet()

    override val orientationFilter: Set<String>
        get() = orientationSet

    override fun setOrientationFilter(it: HashSet<String>) {
        orientationSet = it
    }

    // region SearchOptions (as on the element picker): the filters the search options dialog edits,
    // which are the ids the search goes with (providers, costs, collections, orientations)
    private var currentSearchType: String? = null
    /**
     * Stored only for SearchOptions; this class never reads the preset, automation or workspace
     * values itself.
     */
    private var presetType: String? = null
    private var automation = false
    private var workspaceForCustomization = ""
    /**
     * Cleared by loadAvailableProviders once its request returns, whatever the outcome.
     */
    private var suspendedForProviders = false
    /**
     * Set before the providers request starts and cleared when it returns;
     * shouldLoadAvailableProviders reads it.
     */
    private var loadingProviders = false

    override fun getConfig(): SearchOptions.MarketplaceConfig? = marketplaceConfig

    override fun setConfig(config: SearchOptions.MarketplaceConfig) {
        marketplaceConfig = config
    }

    override fun getProviders(): MutableSet<String> = providerSet

    override fun setProviders(providers: HashSet<String>) = setProviderFilter(providers)

    override fun getCosts(): MutableSet<String> = costSet

    override fun setCosts(costs: MutableSet<String>) = setCostFilter(costs)

    override fun getCollections(): MutableSet<String> = collectionSet

    override fun setCollections(collections: HashSet<String>) = setCollectionFilter(collections)

    override fun getOrientations(): MutableSet<String> = orientationSet

    override fun setOrientations(orientations: HashSet<String>) = setOrientationFilter(orientations)

    /**
     * With no type set, falls back to the image section path.
     */
    override fun getSearchType(): String = currentSearchType ?: getDefaultSearchType()

    override fun setSearchType(searchType: String) {
        currentSearchType = searchType
    }

    /** The image search path of this picker. */
    override fun getDefaultSearchType(): String = searchSectionUrl

    override fun getPresetSearchType(): String? = presetType

    override fun setPresetSearchType(searchType: String?) {
        presetType = searchType
    }

    override fun isAutomationFlow(): Boolean = automation

    override fun setAutomationFlow(automationFlow: Boolean) {
        automation = automationFlow
    }

    override fun getCustomizationWorkspace(): String = workspaceForCustomization

    override fun setCustomizationWorkspace(workspace: String) {
        workspaceForCustomization = workspace
    }

    override fun isSuspendedForLoadingProviders(): Boolean = suspendedForProviders

    override fun setSuspendForIsLoadingAvailableProviders(suspend: Boolean) {
        suspendedForProviders = suspend
    }

    override fun getSearchScreen(): Screen = screen

    override fun getHostActivity(): FragmentActivity? = activity

    /** Collections are keyed by their own name in the marketplace config. */
    override fun getCollectionKey(collection: String): String = collection

    /**
     * Tells SearchOptions that the search type can't be chosen in this picker.
     */
    override fun isTypeSelectable(): Boolean = false

    /**
     * The logo library flow never uses the stock provider. This value also shapes baseSearchKey,
     * so turning it off gives results their own cache entry.
     */
    override fun isShutterstockEnabled(): Boolean =
        flow != MediaPickingFlow.LIBRARY_LOGO && isShutterstockSupported()

    /**
     * Form-encodes the query as UTF-8, so "red car" becomes "red+car" and non-ASCII letters become
     * percent escapes.
     */
    override fun encodeQuery(q: String): String = URLEncoder.encode(q, "utf-8")

    /** Providers are loaded once at a time; the options dialog is shown when they are in. */
    override fun shouldLoadAvailableProviders(): Boolean = !loadingProviders

    /**
     * The flag is set before the coroutine starts, so a second request made while the first is
     * loading is refused. Both flags are cleared before the dialog or the network error is shown,
     * and a null provider list counts as a failure.
     */
    override fun loadAvailableProviders() {
        loadingProviders = true
        lifecycleScope.launchOnMain {
            val providers = repository.withSearchProviders()
            loadingProviders = false
            setSuspendForIsLoadingAvailableProviders(false)

            if (providers != null)
                showSearchOptions()
            else
                showNetworkError()
        }
    }

    /** Results kept for the current key were fetched with the former filters. */
    override fun onSearchOptionsChanged() {
        clearCache()
    }

    /**
     * Reloads without clearing the cache, unlike search with refresh set.
     */
    override fun refreshSearch() {
        refresh()
    }

    /**
     * A null query keeps the last text. With refresh set, the cached results are cleared first, so
     * the reload can't show rows fetched with old filters.
     */
    override fun search(query: String?, refresh: Boolean) {
        if (query != null)
            lastSearchText = query
        if (refresh)
            clearCache()
        refresh()
    }

    // endregion

    var lastSearchText = ""

    override val canRemoveBackground: Boolean
        get() = flow != MediaPickingFlow.LIBRARY_LOGO && backgroundRemovalSupported

    /**
     * Hidden in the logo flow and for any picker opened with a searchSource.
     */
    override val showSearchSettings: Boolean
        get() = flow != MediaPickingFlow.LIBRARY_LOGO && searchSource == null

    /**
     * The search key without the query: the section searched, the company in the company flow and
     * a mark when Shutterstock is off (the key Home stores a last search under for these pickers).
     */
    private val baseSearchKey: String
        get() = searchUrlPath + (if (isInCompanyFlow) "_company_$activeCompanyId" else "") +
            (if (isShutterstockEnabled()) "" else "_no_shutterstock")

    /**
     * Typed text wins over category. With text "cats", the key is the base plus "_cats". With
     * company 7 and stock search off, it becomes path + "_company_7_no_shutterstock_cats". With no
     * text and category "hot-air", the suffix is "_hot air".
     */
    override fun getSearchKey(): String =
        baseSearchKey + when {
            lastSearchText.isNotEmpty() -> "_$lastSearchText"
            category.isNotEmpty() -> "_" + category.replace('-', ' ')
            else -> ""
        }

    /**
     * Needs at least four '/'-separated parts, or split()[3] throws;
     * "business/marketplace/search/Image" gives "Image".
     */
    override fun String.fourthSegment(): String = split('/')[3]

    /**
     * Index 1 of the split, so the image section path gives "marketplace".
     */
    override fun String.secondSegment(): String = split('/')[1]

    override fun onCreateViewHolder(type: Int, view: View) = createViewHolder(type, view)

    /**
     * Every selectable item is cast to Licensable, so anything else throws here. Customization
     * purchases (given whether the item is outside the subscription) get type 0; all other items
     * keep the base type.
     */
    override fun getItemViewType(position: Int): Int {
        val item = selectableItems[position] as Licensable

        return if (item.isCustomizationPurchase(!item.includedInSubscription)) 0 else super.getItemViewType(position)
    }

    // The holders of the empty row (the adapter's type -4; its state's type is -4 or below, see
    // displayState); the results' rows are the media picker's.
    override fun createViewHolder(type: Int, view: View) =
        if (type == -4 && displayState < -4) EmptyResultViewHolder(view) else if (type == -4) EmptyItemHolder(view) else super.createViewHolder(type, view)

    /**
     * Every type of -4 or below uses the empty layout, which covers both states displayState
     * returns.
     */
    override fun getItemLayoutId(viewType: Int) = if (viewType <= -4) emptyLayoutId else super.getItemLayoutId(viewType)

    /** A tapped result is picked as this picker picks (licence, checkout, image options ...). */
    override fun onItemClick(v: View, position: Int) = select(selectableItems[position], v, position)

    /**
     * Returns -5 unless both tests pass, in which case it returns -4. The first test passes when
     * there is no text and no category, or when the providers cover all searchParams and no cost
     * is set; && binds tighter than ||. The second test passes when the filter options cache is
     * empty or a provider is chosen. Example: text "cats" with 2 of 3 providers fails the first
     * test, so the state is -5 and the row gets EmptyResultViewHolder.
     */
    override val displayState: Int
        get() {
            var offset = 1

            if (lastSearchText.isEmpty() && category.isEmpty() ||
                providerFilter.size >= searchParams.size && costFilter.isEmpty()
            ) {
                if (Cache.searchFilterOptions.isEmpty() || providerFilter.isNotEmpty()) {
                    offset = 0
                }
            }

            return -4 - offset
        }

    override val signInMessage: String
        get() = string(R.string.sign_in_to_gain_access_to_millions_of_quality_images)

    /**
     * Paging is also allowed while no filter options are cached.
     */
    override val canPaginate: Boolean
        get() = super.canPaginate || Cache.searchFilterOptions.isEmpty()

    /**
     * A resource of 0 stands for no empty message.
     */
    override val emptyMessageRes
        get() = if (showsNoResultsMessage) R.string.no_results else 0

    /**
     * With no provider, an empty list (not null) is returned, so nothing shows. Otherwise the list
     * is the entry under the current key, keeping only Media, or the base cache when no entry
     * exists.
     */
    override fun cachedItems(): List<Media>? =
        if (providerFilter.isEmpty()) {
            emptyList()
        } else {
            Cache.searchResults[getSearchKey()]?.filterIsInstance<Media>()
                ?: super.cachedItems()
        }

    override fun fetchItems(refresh: Boolean) {
        // refreshRoles decides the path: only a signed-in user with at least one provider reaches
        // the request.
        refreshRoles { authenticated ->
            if (authenticated && providerFilter.isNotEmpty()) {
                lifecycleScope.launch(ioDispatcher) {
                    // The key is captured before the request. Each later step compares it with the
                    // current key and drops the results if the query or filters changed meanwhile.
                    val key = getSearchKey()
                    val paging = pagingInfo()

                    // The config is parsed in a child coroutine while the search goes on, so this
                    // first page may be requested with a null config.
                    if (marketplaceConfig == null) {
                        launch {
                            parseMarketplaceConfig()
                        }
                    }

                    val queries = if (category.isNotEmpty()) {
                        listOf(category.replace('-', ' '))
                    } else {
                        // Default topics come from shared preferences; an empty list gets the five
                        // built-in terms added.
                        val defaults: MutableList<String> = getListPref(
                            preferences(null),
                            "prefsKeyDefaultImageSearchQueries",
                            object : TypeToken<MutableList<String>>() {}
                        )

                        if (defaults.isEmpty()) {
                            defaults.add("nature")
                            defaults.add("flowers")
                            defaults.add("summer")
                            defaults.add("beach")
                            defaults.add("mountains")
                        }

                        defaults
                    }
                    // Typed text wins; without it, a random default is picked, so each fresh load
                    // may show a different topic.
                    val term = if (lastSearchText.isNotEmpty()) lastSearchText else queries.random()
                    val rowsRequested = if (largeLayout) 50 else 30
                    // A refresh asks for page 1; otherwise it asks for the page after the one
                    // stored in pagingInfo.
                    val nextPage = if (refresh) 1 else paging.page + 1
                    // The trailing lambda returns the key as it is when it is called, not the key
                    // captured above.
                    val searchResponse = searchOptionsUseCase.search(
                        term,
                        key,
                        rowsRequested,
                        nextPage,
                        searchSection,
                        providerFilter,
                        costFilter,
                        collectionFilter,
                        orientationFilter,
                        marketplaceConfig,
                        refresh,
                        largeLayout,
                        selectableItems
                    ) { getSearchKey() }

                    // Null means the request failed; an empty list is a success with no more
                    // pages.
                    if (searchResponse != null) {
                        // Resetting to 0 and then adding 1 stores page 1, matching the page
                        // requested; without a refresh, page n becomes n+1.
                        if (refresh)
                            paging.page = 0

                        paging.page = paging.page + 1
                        paging.hasMore = searchResponse.isNotEmpty()

                        // Stale results are dropped without calling itemsLoadFinished here,
                        // because the newer search will finish loading itself.
                        if (key == getSearchKey()) {
                            // Licences are updated on the IO dispatcher before the switch to the
                            // main thread.
                            val withLicenses = getUpdatedLicensesUseCase.updateLicenses(searchResponse)

                            withContext(mainDispatcher) {
                                if (refresh)
                                    setItems(withLicenses)
                                else
                                    addItems(withLicenses)

                                itemsLoadFinished()
                            }
                        }
                    } else if (userVisible && key == getSearchKey()) {
                        // The toast appears only while the picker is visible and the search is
                        // still current.
                        toastSearchFailed()
                    }

                    // After a failure, loading still finishes on the main thread when the key is
                    // unchanged; otherwise it is left to the newer search.
                    if (searchResponse == null && key == getSearchKey())
                        withContext(mainDispatcher) { itemsLoadFinished() }
                }
            } else {
                // With no provider, a refresh redraws the rows (cachedItems now gives an empty
                // list). A user who isn't signed in sees an error only when the picker is visible.
                // This branch always finishes loading.
                if (authenticated && refresh) {
                    itemsChanged()
                } else if (!authenticated && userVisible) {
                    showErrorMessage(R.string.we_could_not_process_your_request_at_this_time)
                }

                itemsLoadFinished()
            }
        }
    }

    override fun isSearchable() = true

    override fun loadsOnCreate() = true

    /**
     * Left empty; the empty state is drawn through the -4 and -5 row types.
     */
    override fun setupEmptyView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are restored before the text is read, since searchUrlPath is part of the
        // preference key.
        restoreArguments(arguments)

        // Saved instance text wins over the query last stored for this path, which
        // cmdNewSearchString writes.
        lastSearchText = savedInstanceState?.getString("text")
            ?: getStringPref(userPrefs, "prefsKeyLastSearchFor_$searchUrlPath")
    }

    override fun onUserVisibilityChanged(isVisible: Boolean) {
        super.onUserVisibilityChanged(isVisible)

        // Becoming visible posts this picker's query as a new search string with this screen as
        // its item, so other listeners, including this picker's own handler, get it.
        if (isVisible) {
            Event(
                "cmdNewSearchString",
                lastSearchText,
                item = screen
            ).postDelayed(0L)
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Registers the recycler with the test handle for the royalty-free image list.
        imagePicker.imageList.royaltyFree.set(recycler)

        // Inside a DrawerActivity, the bottom navigation height is added to the existing bottom
        // padding before insets are applied, so the last rows aren't covered.
        if (activity is DrawerActivity) {
            val view = recycler
            setPaddingBottom(dimenPx(R.dimen.bottom_navigation_height) + view.paddingBottom, view)
            recycler.applyBottomInsets()
        }

        // Standard sizes are fetched only once, when none are loaded; the create design menu item
        // uses them.
        if (sizeRepository.sizeLimits.isEmpty()) {
            lifecycleScope.launchOnMain {
                sizeRepository.fetchStandardSizes()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Close a standalone picker once the license payment went through
        if (requestCode == 4122 && resultCode == Activity.RESULT_OK && activity !is DrawerActivity) {
            // Request code 4122 is the one select uses to start MediaLicensePaymentActivity.
            activity?.finish()
        }
    }

    override fun onEventMainThread(event: Event) {
        // Both parent handlers run, StockMediaPicker's first, before this picker's own keys are
        // handled.
        super<StockMediaPicker>.onEventMainThread(event)

        super<SearchOptions>.onEventMainThread(event)

        when (event.key) {
            "cmdNewSearchString" -> {
                // An event whose number is 0 is ignored.
                if (event.number == 0) return

                // An invisible picker only follows the query when it has a searchSource and its
                // toolbar activity is resumed.
                if (!userVisible && (searchSource == null || toolbarActivity?.isResumed != true)) return

                // The same text is ignored only when rows are shown, so an empty list retries the
                // search.
                if (!isEmpty() && lastSearchText == event.text) return

                lastSearchText = event.text!!
                // Stored per searchUrlPath; onCreate reads it back when there is no saved state.
                putStringPref(userPrefs, "prefsKeyLastSearchFor_$searchUrlPath", lastSearchText)

                // refresh() keeps the cache, which is enough because the new text changes the
                // search key.
                if (searchSource == null)
                    refresh()
                else if (userVisible)
                    search(lastSearchText)
            }
            "cmdMediaSelected" -> {
                val media = event.media

                // Only library flows on the Images screen react, and only to image-options
                // selections while the fragment is attached.
                if (flow.name.startsWith("LIBRARY") &&
                    screenFragment?.screen == Screen.IMAGES &&
                    event.flow == MediaPickingFlow.IMAGE_OPTIONS &&
                    media != null && isStillAttached()
                ) {
                    // Returns when the picker is invisible and either viewState isn't 1 or the
                    // pager's current page is this screen.
                    if (!userVisible &&
                        (viewState != 1 || pager?.run { pages.getOrNull(currentPage) } == screen)
                    ) return

                    // Found by equality. When the item is missing, the holder is null, and select
                    // gets -1, which skips the multi-select branch and meets the menu's position <
                    // 0 test.
                    val position = selectableItems.indexOfFirst { it == media }
                    val holder = if (position >= 0) recycler.findViewHolderForAdapterPosition(position) else null

                    select(media, holder?.itemView, -1)
                }
            }
            "cmdImagesCacheUpdated" -> if (event.data == getSearchKey()) itemsChanged()
            "cmdNotifyOwnedLicensesChanged" -> itemsChanged()
            "cmdNotifyPaymentSuccessful" -> {
                // Rows are redrawn only when the paid id is listed in the launch data's
                // shutterstock.models.role_based array.
                val inAppOrder = Dorderio.launchData
                    ?.optJSONObject("shutterstock")
                    ?.optJSONObject("models")
                    ?.optJSONArray("role_based")
                if (inAppOrder != null && inAppOrder.jsonArrayContains(event.data)) {
                    itemsChanged()
                }
            }
        }
    }

    override fun select(item: Media, v: View?, position: Int) {
        // With several items selected, a tap on a real row whose type isn't 11 goes straight to
        // the base selection.
        if (viewModel.hasMultipleSelected() && position >= 0 && getItemViewType(position) != 11) {
            super.select(item, v, position)
            return
        }

        // Captured before any licensing. The no-assets branch compares it with the item's flag
        // later: an item that was included at first but is no longer included is selected again.
        val notIncludedInSubscription = !item.includedInSubscription
        val isReplacingForEditor = isEditorFlow
        // The licence and video callbacks reach the fragment through this reference and skip their
        // work when it returns null.
        val fragmentRef = WeakReference(this)

        // Needs purchase JSON, plus either a paid item or a library flow other than the logo flow.
        fun isPurchasable(media: Media) = media.purchaseJson != null &&
            (media.paid || flow.name.startsWith("LIBRARY") && flow != MediaPickingFlow.LIBRARY_LOGO)

        // By default, the new asset is posted as a brand-kit selection after 500 ms; callers may
        // pass another action, as the slideshow item does.
        fun addToAssets(
            andDo: (BrandKitAsset) -> Unit = { asset ->
                Event(
                    "cmdBrandKitElementSelected",
                    callerId,
                    item = asset,
                    brandKitContext = brandKitContext,
                    flow = flow
                ).postDelayed(500L)
            }
        ) {
            showProgress(R.string.processing)

            // Logo and icon flows expect an icon, screens other than Images expect an image, and
            // on the Images screen no type is required.
            val expectingType = if (flow == MediaPickingFlow.LIBRARY_LOGO || flow == MediaPickingFlow.LIBRARY_ICON)
                BrandKitAssetType.ICON
            else if (screenFragment?.screen != Screen.IMAGES)
                BrandKitAssetType.IMAGE
            else
                null

            activity?.obtainLicense(
                item.joPurchase,
                thumbSize = item.thumbSize,
                contentType = item.contentType,
                brandKitContext = brandKitContext,
                expectingType = expectingType
            ) { assets ->
                val proceed = {
                    if (this !is DrawerActivity) finish()

                    val asset = assets?.firstOrNull { BrandKitAssetType.parseType(it.kind) == expectingType }
                        ?: assets?.firstOrNull()

                    if (asset != null) andDo(asset)
                }

                // Each branch needs the fragment alive and hideProgress returning true. With
                // hideSvgs set, the confirmation dialog is skipped; otherwise it is shown before
                // proceed runs.
                if (assets != null && hideSvgs && fragmentRef.get()?.hideProgress() == true) {
                    proceed()
                } else if (assets != null && fragmentRef.get()?.hideProgress() == true) {
                    showLicenseConfirmation(assets, proceed)
                } else if (fragmentRef.get()?.hideProgress() == true && !notIncludedInSubscription &&
                    !item.includedInSubscription
                ) {
                    this@OnlinePhotoPicker.select(item, v, position)
                }
            }
        }

        fun createVideo(media: Media) {
            // The path is taken from the file URI's path, then the url, then the thumbnail url;
            // with none of them, nothing happens.
            val path = media.fileUrl?.asUri()?.path ?: media.url ?: media.thumbUrl

            if (path != null) fragmentRef.get()?.setProgressBarVisibility(View.VISIBLE)

            // The heavy-processing callback sets this to true again. A dismiss by the user sets it
            // to false and cancels any download call.
            var heavyProcessing = true

            if (path != null) {
                fragmentRef.get()?.activity?.let { activity ->
                    VideoProject.create(activity, path, true, onHeavyProcessing = { call ->
                        heavyProcessing = true
                        showProgress(
                            R.string.this_may_take_a_while,
                            if (call != null) R.string.downloading_file else R.string.processing
                        )
                        progressDialog?.setOnDismissListener {
                            heavyProcessing = false
                            call?.cancel()
                        }
                    }) { project, e ->
                        fragmentRef.get()?.let { picker ->
                            if (heavyProcessing) {
                                // The listener is removed before hiding, so this hide isn't
                                // treated as a user cancel that would cancel the call.
                                picker.progressDialog?.setOnDismissListener(null)
                                picker.hideProgress()
                            }

                            picker.setProgressBarVisibility(View.GONE)

                            // A project opens the video editor with its id. An IOException means a
                            // missing file, any other error gets the generic message, and no
                            // project with no error counts as a cancel.
                            when {
                                project != null -> picker.startActivity(
                                    AnkoInternals.createIntent(picker.requireActivity(), VideoEditorActivity::class.java, "argProjectId" to project.id)
                                )
                                e is IOException -> picker.toast(R.string.the_selected_file_seems_to_be_missing)
                                e != null -> showGenericError(picker.activity)
                                else -> picker.toast(R.string.request_cancelled)
                            }
                        }
                    }
                }
            }
        }

        // Items that already have an asset go to the base selection in asset-picker mode, off the
        // Images screen, or in the background removal flow.
        if (item.asset != null) {
            if (isAssetPickerMode) {
                super.select(item, v, position)
                return
            } else if (screenFragment?.screen != Screen.IMAGES || flow == MediaPickingFlow.REMOVE_BACKGROUND) {
                super.select(item, v, position)
                return
            }
        }

        // Customization purchases skip every check below and go to the base selection.
        if (!item.isCustomizationPurchase(notIncludedInSubscription)) {
            // The Shutterstock license has to be accepted again whenever it was updated after the last acceptance
            if (item.paid && item.provider == "" &&
                getLongPref(userPrefs, "prefsKeyTimeAcceptedShutterstockLicense") <=
                getLongPref(userPrefs, "prefsKeyShutterstockLicenseLastUpdated")
            ) {
                // The time the dialog is shown, not the time of acceptance, is stored, so an
                // update published while it is open still counts as newer.
                val timeShownLicense = System.currentTimeMillis()

                activity?.alertCompat {
                    val button = this@OnlinePhotoPicker.layoutInflater.inflate(R.layout.dialog_text, null) as TextView

                    button.text = parseHtml(
                        formattedString(
                            R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                            Branding.appName(),
                            preferences(null).getString(
                                "prefsKeyShutterstockLicenseUrl",
                                "${Constants.webBaseUrl}legal/shutterstock-image-usage-terms/?app=1"
                            )!!
                        )
                    )!!

                    // Links in the terms text open in WebContainerActivity.
                    Links.attach(this@OnlinePhotoPicker, button) { url ->
                        button.context?.startActivity<WebContainerActivity>("text" to url)
                    }

                    customView = button

                    positiveButton(R.string.accept_license) {
                        putLongPref(userPrefs, "prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)

                        // Runs select again, which now passes the licence check.
                        select(item, v, position)
                    }

                    negativeButton(android.R.string.cancel) {}
                }.showAlertDialog()

                // Nothing else runs until the licence is accepted.
                return
            }

            // A paid item outside the subscription opens checkout, unless an editor is replacing
            // media. The transition name is the key plus the position, e.g. "..._cats_3". Without
            // an activity, the method returns.
            if (notIncludedInSubscription && !isReplacingForEditor && item.paid) {
                onItemClickedAsset(item)

                val transitionName = getSearchKey() + "_" + position
                val intent = activity?.intentFor<MediaLicensePaymentActivity>(
                    "item" to item.toJson(),
                    "text" to callerId,
                    "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                    "argMediaPickingFlow" to flow.name,
                    "argTransitionName" to transitionName
                ) ?: return

                startActivityForResult(intent, 4122, null)
                return
            }

            // A purchasable item in asset-picker mode or off the Images screen is licensed and
            // added to assets directly.
            if (!isReplacingForEditor && isPurchasable(item)) {
                if (isAssetPickerMode || screenFragment?.screen != Screen.IMAGES) {
                    onItemClickedAsset(item)

                    addToAssets()

                    return
                }
            }

            // The action menu needs no editor replacement, no category and no background removal
            // flow. The item must also have an asset, be purchasable, or come from an event
            // (position < 0).
            if (!isReplacingForEditor && category.isEmpty() && (item.asset != null || isPurchasable(item) || position < 0) && flow != MediaPickingFlow.REMOVE_BACKGROUND) {
                val activity = activity ?: return

                // The anchor is the tapped view, then the main add button; with neither, no menu
                // is shown.
                val anchor = v ?: activity.findViewById<View>(R.id.bAddMain) ?: return

                MenuPopup(activity, anchor, Gravity.END or Gravity.BOTTOM).apply {
                    mapTitles(R.id.create_design to R.string.create_design_from_this_image, R.id.create_slideshow to R.string.create_slideshow, R.id.add_to_brand_kit to R.string.add_image_to_my_assets, R.id.remove_background to R.string.remove_image_background)
                    inflate(R.menu.online_image)

                    // Simple mode removes create design; outside it, the slideshow title gets the
                    // beta suffix.
                    if (!isSimpleMode)
                        discoverImages.button.createDesign.set(menu.findItem(R.id.create_design))
                    else
                        menu.removeItem(R.id.create_design)

                    if (slideshowsEnabled) {
                        discoverImages.button.createSlideshow.set(
                            menu.findItem(R.id.create_slideshow).also {
                                if (!isSimpleMode) {
                                    it.title = "${it.title} ${string(R.string.beta)}"
                                }
                            }
                        )
                    } else
                        menu.removeItem(R.id.create_slideshow)

                    // Adding to the brand kit is offered only for items that have an asset or can
                    // be purchased.
                    if (item.asset != null || isPurchasable(item))
                        discoverImages.button.addToBrandKit.set(menu.findItem(R.id.add_to_brand_kit))
                    else
                        menu.removeItem(R.id.add_to_brand_kit)

                    if (showRemoveBackgroundOption && !isSimpleMode)
                        discoverImages.button.removeBackground.set(menu.findItem(R.id.remove_background))
                    else
                        menu.removeItem(R.id.remove_background)

                    setOnMenuItemClickListener { menuItem ->
                        onItemClickedAsset(item)

                        when (menuItem.itemId) {
                            // Without an asset, purchase JSON means the image is licensed first;
                            // otherwise the base selection handles it.
                            R.id.add_to_brand_kit ->
                                if (item.asset == null && item.purchaseJson != null)
                                    addToAssets()
                                else
                                    super@OnlinePhotoPicker.select(item, v, position)
                            R.id.create_design ->
                                getDesignSizeLimitsAndCreateDesignFromImage(designRepository, sizeRepository, item, false)
                            // A paid purchasable image is licensed first, and the video is built
                            // from the resulting asset's media.
                            R.id.create_slideshow ->
                                if (item.purchaseJson != null && item.paid)
                                    addToAssets { asset -> createVideo(asset.toMedia()) }
                                else
                                    createVideo(item)
                            // Uses the same helper as create design, with the background removal
                            // flag set.
                            R.id.remove_background ->
                                getDesignSizeLimitsAndCreateDesignFromImage(designRepository, sizeRepository, item, true)
                        }

                        true
                    }

                    show()
                }

                return
            }
        }

        // Every case not handled above ends in the base picker's selection.
        super.select(item, v, position)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under "text", which onCreate reads before falling back to the stored preference.
        outState.putString("text", lastSearchText)
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Found views are stored by id; misses are not stored, so a view that appears later is still
     * looked up and cached then.
     */
    override fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }

    /**
     * Used for the -5 state. The selectable background with an empty click listener gives the row
     * touch feedback without any action.
     */
    inner class EmptyResultViewHolder(v: View) : EmptyItemHolder(v) {
        init {
            v.background = selectableBackground(v.context)
            v.setOnClickListener {}
        }

        override fun bindEmpty() {
            // Joins the nothing-found text with the accent-coloured hint in an HTML font tag,
            // converting the accent colour to hex for it.
            tvMessage.text = parseHtml(
                string(R.string.nothing_found) +
                    " <font color='" + colorToHex(accentColor(this@OnlinePhotoPicker)) + "'>" +
                    string(R.string.try_searching_all_images) + "</font>"
            )
        }
    }
}
