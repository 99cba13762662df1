/*
 * Shows a paginated, searchable list of marketplace stickers and icons and turns a tapped result
 * into a licensed asset or a selected media for the host screen. fetchItems refreshes roles and
 * then calls fetchFromMarketplace, which builds a query URL from the filter sets via buildEndpoint
 * and parses the JSON array into EditorElement items. It stores them in Cache.pickerElements under
 * dataKey and returns them only if dataKey has not changed meanwhile. The SearchOptions members
 * let the options dialog read and replace the provider, cost, collection and orientation sets, and
 * a change clears the cache for the current key. select routes a tap to one of several outcomes
 * and posts Event objects carrying the choice; onCreate sets the flow, the flags and the restored
 * query before any fetch.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Endpoints
import com.dorderio.app.Screen
import com.dorderio.app.activity.ActionClickListener
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.showLicenseConfirmation as broadcastAssets
import com.dorderio.app.utilities.handleAsset
import com.dorderio.app.utilities.isShutterstockSupported
import com.dorderio.app.utilities.parseInto
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toLogString
import com.dorderio.app.utilities.toast
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.applyWindowInsets
import com.dorderio.core.base.colorHex
import com.dorderio.core.base.dimen
import com.dorderio.core.base.formatStringResource
import com.dorderio.core.base.preferences
import com.dorderio.core.base.readList
import com.dorderio.core.base.readLong
import com.dorderio.core.base.readString
import com.dorderio.core.base.selectableItemBackground
import com.dorderio.core.base.stringResource
import com.dorderio.core.base.writeLong
import com.dorderio.core.base.writeString
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.LinkSpanHelper
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.inflateLayoutView
import com.dorderio.core.util.argumentsOrEmpty
import com.dorderio.core.util.containsString
import com.dorderio.core.util.decodeBase64
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.inflate
import com.dorderio.core.util.instanceId
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnUi
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.reportError
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.core.util.ColorUtils2 as PaddingUtils

/**
 * Open so subclasses can override buildEndpoint and getDefaultSearchType; hasCategories below is
 * true only when the instance is a StickerPicker.
 */
open class OnlineElementPicker : ElementPicker(), SearchOptions {

    /**
     * Written only by setCacheEmpty from its refresh flag and returned as isReady, so the picker
     * reports ready only after a refreshing call.
     */
    var includeAll = false
    /**
     * Set only by clearSearchText; this class does not clear any text itself.
     */
    var subclassHasClearedText = false

    /**
     * When true, a successful license purchase in select runs the selection step directly, without
     * first passing the assets to the confirmation step.
     */
    var ownedOnly = false

    /**
     * Stays null until setConfig runs; fetchFromMarketplace then starts parseMarketplaceConfig in
     * the background. Its legacy model list drops parsed items, and its subscription collections
     * relabel items.
     */
    var searchOptions: SearchOptions.MarketplaceConfig? = null

    var brandKitContext: BrandKitContext? = null
    /**
     * Read by name from argMediaPickingFlow in onCreate. LIBRARY_LOGO turns off the provider
     * enablement override and skips the license purchase branch of select.
     */
    var mediaFlow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE
    /**
     * From argAddOwnElements. When set, tapping an element whose url equals its id downloads the
     * SVG first, and the flag is passed on in cmdMediaSelected events.
     */
    var addOwnElements = false

    override val screen = Screen.ONLINE_ELEMENT_PICKER
    override val screenType get() = screen
    override val categoryKey = elementPicker.dropDown.stickerCategory.key
    override fun getSearchKey() = elementPicker.textField.searchStickers.key
    /**
     * Secondary query whose dashes are read as spaces. It is used in dataKey and effectiveQuery
     * only when searchQuery is empty, and in dataKey also only when no category is set.
     */
    var searchQuery2: String = ""
    /** The marketplace search path, which is the search type (e.g. "business/marketplace/search/Vector"). */
    val endpointBase: String get() = getSearchType()
    /**
     * The filter sets are edited through the SearchOptions accessors below. An empty provider set
     * makes fetchItems skip the marketplace request and makes cachedElements return nothing.
     */
    var selectedProviders: MutableSet<String> = HashSet()
    var selectedCosts: MutableSet<String> = HashSet()
    var selectedCollections: MutableSet<String> = HashSet()
    var selectedOrientations: MutableSet<String> = HashSet()

    /**
     * Null makes a new search string reload the list directly. When set, onSearch is used instead,
     * and the event is also handled while hidden if the toolbar activity is running.
     */
    var searchId: String? = null

    // region SearchOptions: the selected* sets above are the filters the options dialog edits

    private var currentSearchType: String? = null
    private var presetType: String? = null
    private var automation = false
    private var workspaceForCustomization = ""
    /**
     * Cleared once the provider load returns. loadingProviders blocks a second load while one is
     * in flight.
     */
    private var suspendedForProviders = false
    private var loadingProviders = false

    override fun getConfig(): SearchOptions.MarketplaceConfig? = searchOptions

    override fun setConfig(config: SearchOptions.MarketplaceConfig) {
        searchOptions = config
    }

    override fun getProviders(): MutableSet<String> = selectedProviders

    /**
     * The setters replace the set object instead of copying into it, so the set the dialog passes
     * in becomes the one buildEndpoint reads.
     */
    override fun setProviders(providers: HashSet<String>) {
        selectedProviders = providers
    }

    override fun getCosts(): MutableSet<String> = selectedCosts

    override fun setCosts(costs: MutableSet<String>) {
        selectedCosts = costs
    }

    override fun getCollections(): MutableSet<String> = selectedCollections

    override fun setCollections(collections: HashSet<String>) {
        selectedCollections = collections
    }

    override fun getOrientations(): MutableSet<String> = selectedOrientations

    override fun setOrientations(orientations: HashSet<String>) {
        selectedOrientations = orientations
    }

    /**
     * Falls back to getDefaultSearchType until setSearchType is called; endpointBase reads this
     * value on every request.
     */
    override fun getSearchType(): String = currentSearchType ?: getDefaultSearchType()

    override fun setSearchType(searchType: String) {
        currentSearchType = searchType
    }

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
     * Form encoding, so a space becomes '+' and reserved characters become percent escapes.
     */
    override fun encodeQuery(q: String): String = URLEncoder.encode(q, "utf-8")

    /** Providers are loaded once at a time; the options dialog is shown when they are in. */
    override fun shouldLoadAvailableProviders(): Boolean = !loadingProviders

    /**
     * The flag is set before launching, so shouldLoadAvailableProviders returns false while the
     * load runs. When the repository call returns, both flags are reset, and the options dialog
     * opens on success or a network error shows on null.
     */
    override fun loadAvailableProviders() {
        loadingProviders = true
        lifecycleScope.launchOnUi {
            val providers = repository.withSearchProviders()
            loadingProviders = false
            setSuspendForIsLoadingAvailableProviders(false)

            if (providers != null)
                showSearchOptions()
            else
                showNetworkError()
        }
    }

    /** Results cached for the current key were fetched with the former filters. */
    override fun onSearchOptionsChanged() {
        // Only the entry for the current key is dropped; entries for other queries or categories
        // stay cached.
        clearCache(dataKey)
    }

    override fun refreshSearch() {
        clearAndReload()
    }

    /**
     * The query is applied before clearCache reads dataKey, so a refresh drops the entry for the
     * new query, not the old one.
     */
    override fun search(query: String?, refresh: Boolean) {
        if (query != null)
            searchQuery = query
        if (refresh)
            clearCache(dataKey)
        clearAndReload()
    }

    // endregion

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // Hands the recycler view to the elementPicker.stickerList holder.
        elementPicker.stickerList.set(recyclerView)

        // In a drawer activity the bottom padding grows by the bottom navigation height before
        // window insets are applied.
        if (activity is DrawerActivity) {
            val view = recyclerView
            PaddingUtils.setPaddingBottom(view.paddingBottom + dimen(R.dimen.bottom_navigation_height), view)

            recyclerView.applyWindowInsets()
        }
    }

    /**
     * Roles are refreshed first, and the marketplace path needs both success and at least one
     * provider. super.fetchItems is called after refreshRoles is started, not from its callback.
     */
    override fun fetchItems(refresh: Boolean) {
        refreshRoles { success ->
            val query = effectiveQuery
            // Captured so the other branch can tell if the search or category changed before the
            // callback ran; a stale callback then does nothing.
            val dataKey = dataKey

            if (success && selectedProviders.isNotEmpty()) {
                // A null result shows a network error, a refresh replaces the items and a later
                // page appends to them; the list is updated in each case.
                fetchFromMarketplace(refresh, query) { elements ->
                    if (elements == null) {
                        showNetworkError()
                    } else if (refresh) {
                        setItems(elements)
                    } else {
                        addAllItems(elements)
                    }

                    updateItems()
                }
            } else if (dataKey == this.dataKey) {
                // A successful refresh reloads from the cache. A failed role refresh shows a toast
                // only while the screen is visible.
                if (success && refresh) {
                    reloadItems()
                } else if (!success && isUserVisible) {
                    toast(R.string.we_could_not_process_your_request_at_this_time)
                }

                updateItems()
            }
        }

        super.fetchItems(refresh)
    }

    /**
     * Requests one page and parses it, updating the page count and hasMore in recyclerState and
     * caching the elements under the key captured at call time. The callback gets the
     * license-annotated items, or null on a failed response, and is skipped when dataKey changed
     * during the request.
     */
    fun fetchFromMarketplace(refresh: Boolean, query: String, callback: (List<Licenseable>?) -> Unit) {
        // Key and pagination state are captured before the request, so the results go into the
        // cache slot of the search that asked for them.
        val dataKey = dataKey
        val paginationData = recyclerState

        // The config load is not awaited, so this page may be parsed before the legacy model
        // filter and the subscription relabelling can apply.
        if (searchOptions == null)
            doAsync(scope = lifecycleScope) { parseMarketplaceConfig() }

        // A refresh asks for page 1; otherwise the page after recyclerState.page is requested, for
        // example page 3 after two pages were loaded.
        val endpoint = buildEndpoint(pageSize, if (!refresh) 1 + paginationData.page else 1, query)

        FirestarterK<Any>(
            lifecycleScope,
            endpoint,
            baseUrl = Endpoints.marketplaceUrl,
            marketplace = true
        ) { response ->

            val code = response.code
            // A body that is not an array counts as an empty page for codes below 300 and for 404
            // and 412, and as a failure (null) for other codes of 300 or more. For example, a 500
            // sends null to the callback, while a 404 gives an empty page and ends pagination.
            val joElements = response.data as? JSONArray
                ?: if (code >= 300 && code != 404 && code != 412) null else JSONArray()

            // A 412 is reported but still handled as an empty page.
            if (code == 412)
                reportError(Exception("Unexpected result for $endpoint: ${response.data}"))

            if (joElements != null) {
                // A refresh restarts counting, so the page is 1 after it, and each later accepted
                // page adds one. An empty page sets hasMore to false.
                if (refresh)
                    paginationData.page = 0
                paginationData.page = paginationData.page + 1
                paginationData.hasMore = joElements.length() > 0

                val elements = ArrayList<Licenseable>()

                // Items are parsed one by one. A bad item is logged and skipped without failing
                // the page, while cancellation is rethrown so the coroutine can stop.
                for (i in 0 until joElements.length()) {
                    try {
                        // Parse item JSON, ensure we always have an ID though
                        val joElement = joElements.getJSONObject(i)
                        // The version data is read and then removed, so purchaseJson, built from
                        // the rest of the object, does not carry it.
                        val joData = joElement.getJSONObject("data")

                        joElement.remove("data")

                        // A one_off id under marketplace becomes the element id when present. When
                        // no model is given, an id containing _essential_ gets the model
                        // "business".
                        val licenseId = joElement.optJSONObject("marketplace")?.let { stringOrNull("one_off", null, it) }

                        joElement.remove("data")

                        val element = EditorElement(licenseId ?: joElement.getString(""), ElementType.sticker)
                        element.provider = joElement.getString("provider")

                        element.model = stringOrNull("model", null, joElement)
                            ?: if (licenseId != null && licenseId.contains("_essential_")) "business" else null

                        element.collection = stringOrNull("collection", null, joElement)

                        // Items whose model is listed as legacy in the config are left out.
                        if (element.model != null && searchOptions?.allLegacyModels?.contains(element.model) == true)
                            continue

                        // A paid item in a collection listed under subscription in the config is
                        // relabelled "subscription"; free, oneoff and subscription items keep
                        // their model.
                        if (element.collection != null && element.model != "free" && element.model != "oneoff" &&
                            element.model != "subscription" &&
                            searchOptions?.subscription?.contains(element.collection) == true
                        ) {
                            element.model = "subscription"
                        }

                        element.description = stringOrNull("description", null, joElement)
                        element.versions = ArrayList()
                        element.contentType = joElement.getString("type")
                        element.priceCode = joElement.optJSONObject("marketplace")?.let { stringOrNull("price_code", null, it) }

                        // Each object under data becomes one ImageVersion, and non-object entries
                        // are skipped. A version without url, width or height throws, which drops
                        // the whole item.
                        for (key in joData.keys()) {
                            val joVersion = joData.optJSONObject(key) ?: continue

                            element.versions!!.add(
                                Licenseable.ImageVersion(
                                    key,
                                    joVersion.getString("url"), // Must be available
                                    joVersion.getDouble("width").toFloat(),
                                    joVersion.getDouble("height").toFloat()
                                )
                            )
                        }

                        val versions = element.versions!!

                        // Versions are sorted by their longer side, so the last one is the largest
                        // and its url becomes the full url.
                        if (versions.size > 1)
                            versions.sortBy { max(it.width, it.height) }

                        // A best thumbnail version without positive dimensions gives way to the
                        // first version that has them. If no version has them, first throws and
                        // the item is dropped.
                        val best = element.getBestThumbVersion(thumbnailSize)!!

                        element.size = if (best.width > 0f && best.height > 0f) best.size
                        else element.versions!!.first { it.width > 0f && it.height > 0f }.size

                        element.thumbUrl = best.url
                        element.url = element.versions!!.last().url

                        // An item is a vector when its provider data flag says so or its url ends
                        // in ".svg" in any letter case; vector items are also drawn as clean
                        // icons.
                        element.isVector = joElement.optJSONObject("provider_data")?.optBoolean("") == true ||
                            element.url?.endsWith(".svg", true) == true

                        element.cleanIcon = element.isVector

                        element.purchaseJson = joElement.toString()

                        // On later pages, items already shown are skipped, and a duplicate within
                        // the page is added only once; both checks use the element's equality.
                        if (!refresh && element in items)
                            continue

                        if (element !in elements)
                            elements.add(element)
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e
                        logThrowable(6, e)
                    }
                }

                // A refresh replaces the cache entry for the captured key, and a later page
                // appends to it. A missing entry is reported, since a page arrived with no first
                // page cached.
                if (refresh) {
                    clearCache(dataKey)
                    Cache.pickerElements.put(dataKey, elements.toMutableList())
                } else
                    Cache.pickerElements[dataKey]?.addAll(elements) ?: reportError(
                        Exception("Broken pagination for key $dataKey, now is ${this@OnlineElementPicker.dataKey}")
                    )

                // withLicenses runs in the background, and the result is delivered on the UI
                // thread, only while the captured key is still current.
                if (dataKey == this@OnlineElementPicker.dataKey)
                    callback.doAsync(scope = lifecycleScope) {
                        val withLicenses = elements.withLicenses(BrandKitElement::class.java)
                        uiThread { it(withLicenses.filterIsInstance<Licenseable>()) }
                    }
            } else if (dataKey == this@OnlineElementPicker.dataKey)
                callback(null)
        }
    }

    /**
     * Example: the default base, the query "red cat", page 1 and size 30 give
     * "business/marketplace/search/Vector?search=red+cat&page=1&size=30". A set with one value
     * adds a plain parameter, and a larger set adds repeated name[] parameters, so {a} gives
     * "&provider=a" and {a, b} gives both "&provider[]=" entries. Only the first orientation is
     * sent.
     */
    open fun buildEndpoint(pageSize: Int, page: Int, searchQuery: String): String {
        val endpoint = StringBuilder(
            endpointBase + "?search=" + URLEncoder.encode(searchQuery, "utf-8") + "&page=" + page + "&size=" + pageSize
        )

        selectedProviders.singleOrNull()?.let { endpoint.append("&provider=").append(it) }
            ?: selectedProviders.forEach { endpoint.append("&provider[]=").append(it) }

        selectedCosts.singleOrNull()?.let { endpoint.append("&model=").append(it) }
            ?: selectedCosts.forEach { endpoint.append("&model[]=").append(it) }

        selectedCollections.singleOrNull()?.let { endpoint.append("&collection=").append(it) }
            ?: selectedCollections.forEach { endpoint.append("&collection[]=").append(it) }

        selectedOrientations.firstOrNull()?.let { endpoint.append("&orientation=").append(it) }

        return endpoint.toString()
    }

    /**
     * Takes index 1 of the slash-split string, so the default search type gives "marketplace";
     * this throws when there are fewer than two segments.
     */
    fun String.secondSegment(): String = split('/')[1]

    /**
     * Takes index 3, so the default search type gives "Vector"; this throws when there are fewer
     * than four segments.
     */
    fun String.fourthSegment(): String = split('/')[3]

    override val hasCategories: Boolean get() = this is StickerPicker

    /**
     * The cache key is the prefix plus the first non-empty of searchQuery, category and
     * searchQuery2. With prefix P, a search for "cat" gives "P_search_cat" and the category
     * "Animals" alone gives "P_Animals", so a category is ignored while a search is set.
     */
    override val dataKey get() = buildString {
        append(dataKeyPrefix)

        when {
            searchQuery.isNotEmpty() -> {
                append("_search_")
                append(searchQuery)
            }
            category.isNotEmpty() -> {
                append('_')
                append(category)
            }
            searchQuery2.isNotEmpty() -> {
                append("_search_")
                append(searchQuery2.replace('-', ' '))
            }
        }
    }

    /**
     * Nothing comes from the cache while no provider is selected. Otherwise the dataKey entry of
     * Cache.brandKitFontsCache is used when present, and the parent's cache when it is not.
     */
    override val cachedElements: List<Licenseable>
        get() = when {
            selectedProviders.isEmpty() ->
                emptyList()

            else -> Cache.brandKitFontsCache[dataKey]?.withLicenses(BrandKitElement::class.java)?.filterIsInstance<Licenseable>()
                ?: super.cachedElements
        }

    /**
     * Purchased entries keep their fields under data. Entries without a url, with a url ending in
     * '/', or with isText 1 are dropped. Missing sizes default to 200. Without svg_url the url
     * falls back to the id and the element is marked clean, which makes onItemClick download the
     * SVG.
     */
    override fun parseElements(json: JSONArray, extras: JSONObject?, purchased: Boolean): List<EditorElement> =
        (0 until json.length()).map { i ->
            val joItem = json.getJSONObject(i)
            if (purchased) joItem.getJSONObject("data") else joItem
        }.filter {
            stringOrNull("url", null, it) != null && !it.optString("url").endsWith("/") && it.optInt("isText") != 1
        }.mapNotNull {
            try {
                EditorElement(it.getString(""), ElementType.sticker).apply {
                    description = it.getString("name")
                    size = Size(it.optInt("width", 200), it.optInt("height", 200))
                    thumbUrl = it.getString("url")
                    url = it.optString("svg_url", id)
                    cleanIcon = url == id || it.optInt("clean") == 1
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                reportError(Exception("Broken icon: $it".toLogString(), t))
                null
            }
        }

    override fun onEventMainThread(event: Event) {
        // Both parents handle the event before the commands below.
        super<ElementPicker>.onEventMainThread(event)
        super<SearchOptions>.onEventMainThread(event)

        when (event.command) {
            "cmdNewSearchString" -> if (event.value != 0) {
                if (!isUserVisible) {
                    if (searchId == null)
                        return
                    val toolbarActivity = toolbarActivity
                    if (toolbarActivity == null || !toolbarActivity.isRunning)
                        return
                }

                if (hasItems && searchQuery == event.text)
                    return

                searchQuery = event.text!!

                // Saved per prefsSuffix so that onCreate can restore the last query.
                userPrefs.writeString("prefsKeyLastSearchFor_$prefsSuffix", searchQuery)

                // Without searchId the list reloads directly; with one, onSearch runs only while
                // the screen is visible.
                if (searchId == null)
                    clearAndReload()
                else if (isUserVisible)
                    onSearch(searchQuery, 1)
            }
            "cmdElementsCacheUpdated" -> {
                // Reloads only when the updated cache entry is this screen's current key.
                if (event.text == dataKey) reloadItems()
            }
            "cmdNotifyOwnedLicensesChanged" -> {
                reloadItems()
            }
            "cmdNotifyPaymentSuccessful" -> {
                // Reloads only when the event text is listed in the role_based array of the launch
                // data's models.
                val shutterstockRoleBased = Dorderio.launchData
                    ?.optJSONObject("shutterstock")
                    ?.optJSONObject("models")
                    ?.optJSONArray("role_based")

                if (shutterstockRoleBased != null && shutterstockRoleBased.containsString(event.text))
                    reloadItems()
            }
        }
    }

    /**
     * The no-results text is shown only while a search is active; 0 shows no message.
     */
    override val emptyMessageResId get() = if (isSearchActive) R.string.no_results else 0

    override fun hasSearch() = true

    override fun isTypeSelectable(): Boolean = false

    override val isPaginated get() = true

    override fun isReady() = includeAll

    override fun setCacheEmpty(refresh: Boolean) {
        // The refresh flag passed here is what isReady returns afterwards.
        this.includeAll = refresh
    }

    override fun clearSearchText() {
        subclassHasClearedText = true
    }

    /**
     * Paging is also allowed while no provider collections are cached.
     */
    override val canPaginate: Boolean get() = super.canPaginate || Cache.elementProviderCollections.isEmpty()

    override val emptyViewType: Int
        get() {
            // -5 gets the EmptyStateHolder that offers to search all elements
            val offerAllElements =
                searchQuery.isNotEmpty() && (selectedProviders.size < getAvailableProviders().size || selectedCosts.isNotEmpty()) ||
                    Cache.elementProviderCollections.isNotEmpty() && selectedProviders.isEmpty()

            return -4 - if (offerAllElements) 1 else 0
        }

    override fun createHolderForPosition(viewType: Int, v: View): RecyclerScreenFragment<Licenseable>.ItemHolder {
        // View types -5 and below get the clickable holder; -4 gets the plain empty row.
        return if (viewType < -4) EmptyStateHolder(v) else EmptyItemHolder(v)
    }

    override fun onCreateViewHolder(viewType: Int, v: View) = createHolderForPosition(viewType, v)

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Items that count as paid with customization, given whether they are outside the
        // subscription, use view type 0.
        return if (isPaidWithCustomization(item, !item.includedInSubscription)) 0 else super.getItemViewType(position)
    }

    override fun onItemClick(position: Int, v: View) {
        val item = items[position]
        val element = item as? EditorElement

        // Own elements whose url equals their id have their SVG fetched before the parent's click
        // handling runs.
        if (addOwnElements && element != null && item.url == element.id) {
            // Download SVG
            lifecycleScope.launchOnUi {
                refreshing = true

                val response = repository.request("api/search/sticker?id=${element.id}")

                if (response.data != null) {
                    // Decoding and field updates run on the IO dispatcher, and a decode failure is
                    // logged and treated as having no SVG.
                    withContext(ioDispatcher) {
                        val svgString = try {
                            stringOrNull("content", null, response.data as JSONObject)?.let {
                                String(decodeBase64(it), Charsets.UTF_8)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            logThrowable(6, e)
                            null
                        }

                        // A decoded SVG is kept as svgString and clears url; without one, url
                        // falls back to the thumbnail.
                        item.url = if (svgString != null) {
                            element.svgString = svgString
                            null
                        } else item.thumbUrl

                        val joData = response.data as? JSONObject
                        // A width and height from the response replace the size, and each defaults
                        // to 200 when unreadable.
                        if (joData != null && joData.has("width") && joData.has("height"))
                            element.size = Size(
                                joData.optInt("width", 200),
                                joData.optInt("height", 200)
                            )
                    }
                }

                // The list updates and the parent handles the click only when data arrived;
                // otherwise a network error shows.
                if (response.data != null) {
                    updateItems()
                    super.onItemClick(position, v)
                } else
                    showNetworkError()
            }
        } else
            super.onItemClick(position, v)
    }

    val effectiveQuery: String
        get() {
            // The typed query wins. When it is empty, one term is picked at random from
            // searchQuery2 or from the stored default list, which becomes icon, logo and vector
            // when it is empty, so each fetch of an empty search can use a different term.
            val effectiveQueryBatch: List<String> = if (searchQuery2.isNotEmpty()) {
                listOf(
                    searchQuery2.replace('-', ' ')
                )
            } else {
                preferences(null).readList(
                    "prefsKeyDefaultElementSearchQueries",
                    object : TypeToken<MutableList<String>>() {}
                ).apply {
                    if (isEmpty()) {
                        add("icon")
                        add("logo")
                        add("vector")
                    }
                }
            }

            return searchQuery.ifEmpty { effectiveQueryBatch.random() }
        }

    /**
     * Returns false for the library-logo flow; otherwise follows the shared support check.
     */
    override fun isShutterstockEnabled(): Boolean =
        mediaFlow != MediaPickingFlow.LIBRARY_LOGO && isShutterstockSupported()

    override fun getDefaultSearchType(): String {
        return "business/marketplace/search/Vector"
    }

    /**
     * The count is read from prefsKeyStickersAndIcons and is 70000 when it is unset.
     */
    override val signInPrompt: String
        get() = formatStringResource(
            R.string.sign_in_to_gain_access_to_more_than_d_customizable_stickers_and_icons,
            preferences(null).getInt("prefsKeyStickersAndIcons", 70000)
        )

    /**
     * Category names come from the name field of each entry, and a failure shows a toast only
     * while the screen is visible.
     */
    override fun fetchCategories() {
        FirestarterK<JSONArray>(lifecycleScope, "api/search/category?type=sticker") { response ->
            val data = response.data

            if (data != null) {
                val categories = ArrayList<String>()
                data.parseInto(categories) { joCategory -> stringOrNull("name", null, joCategory) }
                setCategories(categories)
            } else if (isUserVisible) {
                toast(R.string.we_could_not_process_your_request_at_this_time)
            }
        }
    }

    /**
     * The branches are checked in order: a ready asset is used directly; certain paid items first
     * need the license terms accepted; an unpaid item outside the subscription opens payment; an
     * item with purchase JSON obtains a license; any other item is sent as media.
     */
    override fun select(item: Licenseable, v: View, position: Int) {
        val notIncludedInSubscription = !item.includedInSubscription
        val isLicensePaid = isPaidWithCustomization(item, notIncludedInSubscription)
        // True for a brand kit manager inside the editor. It blocks the payment, purchase and
        // direct branches, which leaves such taps to the parent's select.
        val bkcRequested = brandKitContext?.isManager == true && activity is EditorActivity

        if (item.asset != null) {
            trackElementSelected(item)

            // Outside a drawer the host is finished; inside one, the activity handles the asset,
            // and the selection is broadcast in either case.
            if (activity !is DrawerActivity)
                finish()
            else activity?.handleAsset(item.asset!!, null)

            Event(
                "cmdBrandKitElementSelected",
                instanceId.toString(),
                data = item.asset,
                brandKitContext = brandKitContext,
                flow = mediaFlow
            ).postDelayed(0)
        } else if (!isLicensePaid && item.paid && item.provider == "" &&
            userPrefs.readLong("prefsKeyTimeAcceptedShutterstockLicense") <= userPrefs.readLong("prefsKeyShutterstockLicenseLastUpdated")
        ) {
            // Captured when the dialog opens and stored on accept, so the acceptance check that
            // select runs again compares against this time.
            val timeShownLicense = System.currentTimeMillis()

            activity?.alertCompat {
                val tv = inflateLayoutView(R.layout.dialog_text) as TextView

                tv.text = formatStringResource(
                    R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                    AppInfo.displayName(),
                    preferences(null).getString(
                        "prefsKeyShutterstockLicenseUrl",
                        Endpoints.webUrl + "legal/shutterstock-image-usage-terms/?app=1"
                    )!!
                ).fromHtml()!!

                // Links in the terms text open in WebContainerActivity.
                LinkSpanHelper.setLinkHandler(this@OnlineElementPicker, tv) { url ->
                    tv.context?.startActivity<WebContainerActivity>("text" to url)
                }

                customView = tv

                positiveButton(R.string.accept_license) {
                    userPrefs.writeLong("prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)
                    // After acceptance select runs again, so the item continues to the branches
                    // after the dialog.
                    select(item, v, position)
                }

                negativeButton(android.R.string.cancel) {}
            }.showDialog()
        } else if (!isLicensePaid && notIncludedInSubscription && !bkcRequested && item.paid) {
            trackElementSelected(item)

            // For example, "P_search_cat_3" for the fourth row; it is passed as the transition
            // name.
            val tag = "${dataKey}_$position"

            val intent = activity?.intentFor<MediaLicensePaymentActivity>(
                "item" to item.toJson(),
                "text" to instanceId,
                "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                "argMediaPickingFlow" to mediaFlow.name,
                "argTransitionName" to tag
            ) ?: return

            // The same request code is matched in onActivityResult, which finishes a host that is
            // not a drawer after a successful payment.
            startActivityForResult(intent, 4122, null)
        } else if (!bkcRequested && item.purchaseJson != null && mediaFlow != MediaPickingFlow.LIBRARY_LOGO) {
            showProgress(R.string.processing)

            // The license callback can arrive after the fragment is gone, so it is reached through
            // this reference and isAlive is checked.
            val fragmentRef = WeakReference(this)

            activity?.obtainLicense(
                item.joPurchase,
                thumbSize = item.thumbSize,
                contentType = item.contentType,
                brandKitContext = brandKitContext,
                expectingType = BrandKitAssetType.ICON
            ) { assets ->
                fragmentRef.get()?.dismissProgressDialog()

                // Finishes a host that is not a drawer, then posts the first brand kit element
                // among the assets, or else a media built from the item's license data after 500
                // ms.
                val proceed = {
                    trackElementSelected(item)

                    if (this@obtainLicense !is DrawerActivity)
                        this@obtainLicense.finish()

                    val asset = assets?.firstOrNull { it is BrandKitElement } as? BrandKitElement

                    if (asset != null) {
                        Event(
                            "cmdBrandKitElementSelected",
                            this@OnlineElementPicker.instanceId.toString(),
                            data = asset,
                            brandKitContext = brandKitContext,
                            flow = mediaFlow
                        ).postDelayed(0)
                    } else {
                        val media = Media(Media.typeOnlineUrl)
                        media.copyLicenseDataFrom(item)

                        Event(
                            "cmdMediaSelected",
                            this@OnlineElementPicker.instanceId.toString(),
                            data = brandKitContext,
                            media = media,
                            flow = mediaFlow,
                            flag = addOwnElements
                        ).postDelayed(500)
                    }
                }

                // Owned-only pickers proceed at once; otherwise the assets go through the
                // confirmation step, which runs proceed. Without assets, select runs again only if
                // the item was in the subscription when the tap began but no longer is.
                if (assets != null && ownedOnly && fragmentRef.get()?.isAlive == true)
                    proceed()
                else if (assets != null && fragmentRef.get()?.isAlive == true)
                    broadcastAssets(assets, proceed)
                else if (fragmentRef.get()?.isAlive == true && !notIncludedInSubscription && !item.includedInSubscription)
                    select(item, v, position)
            }
        } else if (!bkcRequested) {
            // Items that need no payment or purchase close the picker and are sent as online-url
            // media.
            trackElementSelected(item)

            finish()

            val media = Media(Media.typeOnlineUrl)
            media.copyLicenseDataFrom(item)

            Event(
                "cmdMediaSelected",
                instanceId.toString(),
                data = brandKitContext,
                media = media,
                flow = mediaFlow,
                flag = addOwnElements
            ).postDelayed(500)
        } else
            super.select(item, v, position)
    }

    override fun onUserVisibilityChanged(isVisible: Boolean) {
        super.onUserVisibilityChanged(isVisible)

        // Becoming visible posts the current query again, tagged with this screen as its payload.
        if (isVisible)
            Event(
                "cmdNewSearchString",
                searchQuery,
                payload = screen
            ).postDelayed(0)
    }

    /**
     * The clickable empty row shows "nothing found" followed by the prompt to search all elements
     * in the accent color.
     */
    inner class EmptyStateHolder(v: View) : RecyclerScreenFragment<Licenseable>.EmptyItemHolder(v) {
        init {
            v.background = v.context.selectableItemBackground
            v.setOnClickListener(ActionClickListener(11))
        }

        override fun showEmptyState() {
            textView.text = (stringResource(R.string.nothing_found) +
                " <font color='" + colorHex(this@OnlineElementPicker.accentColor) + "'>" +
                stringResource(R.string.try_searching_all_elements) + "</font>").fromHtml()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful payment result closes the host, and only when it is not a drawer
        // activity.
        if (requestCode == 4122 && resultCode == Activity.RESULT_OK && activity !is DrawerActivity) {
            activity?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flow and the brand kit context ordinal use the same argument keys that select passes
        // to the payment screen.
        if (argumentsOrEmpty.containsKey("argMediaPickingFlow"))
            this.mediaFlow = MediaPickingFlow.valueOf(requireArguments().getString("argMediaPickingFlow")!!)

        this.addOwnElements = argumentsOrEmpty.getBoolean("argAddOwnElements")

        val contextData = argumentsOrEmpty.getInt("argBrandKitContext", -1)

        // A negative ordinal, including the default -1, means no brand kit context.
        this.brandKitContext = if (contextData < 0) null else BrandKitContext.values()[contextData]

        restoreArguments(arguments)

        // The last query saved for this prefsSuffix is used only when restoreArguments left the
        // search empty.
        if (searchQuery.isEmpty())
            searchQuery = userPrefs.readString("prefsKeyLastSearchFor_$prefsSuffix")
    }
}
