/*
 * Loads stickers for the editor picker from up to three sources at once (a legacy sticker API, an
 * icon endpoint and the base picker's marketplace search) and merges their pages into one list.
 * fetchItems decides for each source whether to reuse Cache.pickerElements, skip it, or send a
 * request. The sources are keyed by cacheKey, NOUN_PROJECT_<dataKey> and dataKey, and nothing is
 * published until all three have a result. Each source keeps its own offset and hasMore in the
 * recycler state for its key, so fetchItems, pageSize, hasMorePagesCached and cachedElements must
 * use the same keys. Items reach the list through addItems or addAllItems, which reorder them with
 * interleaveProviders.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.toLogString
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject

class StickerPicker : OnlineElementPicker() {

    override val screen: Screen
        get() = Screen.STICKER_PICKER

    override val spinnerContentDescription: String
        get() = elementPicker.dropDown.stickerCategory.key

    override val searchContentDescription: String
        get() = elementPicker.textField.searchStickers.key

    override val screenType = screen

    /**
     * Every path through the refreshRoles callback ends in finishLoading. It gets there either
     * directly or through publishIfReady once all three sources have answered.
     */
    override fun fetchItems(refresh: Boolean) {
        refreshRoles { success ->
            if (success && getProviders().isNotEmpty()) {
                // The keys and page size are captured once, so callbacks that arrive later can
                // tell whether the user has since changed the category or query.
                val pageSize = pageSize
                val dataKey = dataKey
                val cacheKey: String? = cacheKey
                // The icon source is used only when photodexia is among the providers, the flavor
                // checks pass, and launch data does not switch it off. A missing launch flag
                // counts as enabled.
                val nounProjectKey: String? = if (getProviders().contains("photodexia") && isDorderioFlavor && !hasMicroAppFlavor) {
                    if (Dorderio.launchData?.optJSONObject("shutterstock")?.optBoolean("temporary_nounproject_api_enabled", true) == true) {
                        "NOUN_PROJECT_$dataKey"
                    } else {
                        null
                    }
                } else {
                    null
                }
                // The marketplace source runs for a query with no category, or whenever the
                // providers are anything other than photodexia alone.
                val legacyKey: String? = if ((selectedCategory.isEmpty() && searchQuery.isNotEmpty()) || getProviders().singleOrNull() != "photodexia")
                    dataKey
                else
                    null
                // A key that is null gives a null state. Each list below then becomes emptyList(),
                // which means that source is skipped rather than fetched.
                val pagination = cacheKey?.let(::getRecyclerStateForKey)
                val nounProjectPagination = nounProjectKey?.let(::getRecyclerStateForKey)
                val elementsPagination = legacyKey?.let(::getRecyclerStateForKey)

                // For each source, null means "still to fetch" and a list means "done". On a
                // refresh after an earlier fetch, the cached list is reused. If the cache has no
                // entry, the value stays null and a request is sent.
                var error = false
                var legacyElements: List<Licenseable>? = if (pagination != null && (refresh || pagination.hasMore)) {
                    if (refresh && fetched) cacheKey?.let { Cache.pickerElements[it] } else null
                } else {
                    emptyList()
                }
                // The "dorderio" category turns off both the icon and marketplace sources, so only
                // the legacy sticker list can be filled.
                var nounProjectElements: List<Licenseable>? = if (nounProjectPagination != null && (refresh || nounProjectPagination.hasMore) && !selectedCategory.equals("dorderio", true)) {
                    if (refresh && fetched) nounProjectKey?.let { Cache.pickerElements[it] } else null
                } else {
                    emptyList()
                }
                var elements: List<Licenseable>? = if (elementsPagination != null && (refresh || elementsPagination.hasMore) && !selectedCategory.equals("dorderio", true)) {
                    if (refresh && fetched) legacyKey?.let { Cache.pickerElements[it] } else null
                } else {
                    emptyList()
                }

                // Does nothing until all three lists are non-null, so it can be called safely from
                // each callback in any order. The order in the list is marketplace items, then
                // icon items, then legacy items.
                fun publishIfReady() {
                    if (legacyElements != null && nounProjectElements != null && elements != null) {
                        if (!error) {
                            // The local dataKey was captured at the start. If the current one
                            // differs, the user switched views while requests were running, and
                            // the stale results are dropped.
                            if (dataKey == this@StickerPicker.dataKey) {
                                val newItems = nounProjectElements!! + legacyElements!!

                                if (refresh)
                                    addAllItems(elements!! + newItems)
                                else
                                    addItems(elements!! + newItems)
                            }
                        } else if (userVisible) {
                            showErrorToast(this, R.string.we_could_not_process_your_request_at_this_time)
                        }

                        finishLoading()
                    }
                }

                // Handles the legacy sticker response from either endpoint. Nothing happens if
                // cacheKey has changed since the request was sent, and then publishIfReady is not
                // called for this load.
                fun handleResponse(json: JSONObject?, fromFirestarter: Boolean) {
                    if (cacheKey == this.cacheKey) {
                        if (json?.has("data") == true) {
                            val data = json.getJSONArray("data")

                            // pagination is non-null here, because this function only runs when
                            // legacyElements was null, and that requires a state for cacheKey.
                            with(pagination!!) {
                                if (refresh) offset = 0
                                offset += data.length()
                                // A full page means more may follow. With pageSize 20, a page of
                                // 20 sets hasMore, and a page of 13 clears it.
                                hasMore = data.length() >= pageSize
                            }

                            if (data.length() > 0) {
                                legacyElements = parseElements(data, json, fromFirestarter).also {
                                    Logger2.log("editorElement.size: ${it.size}")

                                    if (refresh) {
                                        // A refresh replaces the cached list. A later page is
                                        // appended to it, and if the list is missing, the broken
                                        // pagination is logged instead of creating a new one.
                                        Cache.pickerElements[cacheKey!!] = it.toMutableList()

                                        refreshRecycler(cacheKey, 2)
                                    } else {
                                        Cache.pickerElements[cacheKey!!]?.addAll(it) ?: Logger2.logException(Exception("Broken pagination for key $cacheKey, now is ${this.cacheKey}"))
                                    }
                                }
                            } else {
                                legacyElements = emptyList()
                            }
                        } else {
                            // A response without "data" counts as an error. publishIfReady then
                            // shows a toast instead of adding items.
                            error = true
                            legacyElements = emptyList()
                        }

                        publishIfReady()
                    }
                }

                // If every source was satisfied from the cache or skipped, publish now, because no
                // callback will do it.
                fetched = false
                if (legacyElements != null && nounProjectElements != null && elements != null) {
                    publishIfReady()
                }

                // With a category selected, or with no search query, the legacy stickers endpoint
                // is used. A search with no category goes to the general search endpoint instead,
                // with an explicit offset and the query URL-encoded.
                if (legacyElements == null && (selectedCategory.isNotEmpty() || searchQuery.isEmpty()))
                    fetchElements(refresh, "api/search/stickers", "&where[active]=1", cacheKey!!) { json ->
                        handleResponse(json, false)
                    }
                else if (legacyElements == null)
                    FirestarterK<JSONObject>(lifecycleScope, buildString {
                        val offset = if (refresh) 0 else pagination!!.offset
                        append("api/search?from=$offset&limit=$pageSize&where[active]=1&where[collection]=sticker&png=true")
                        append(if (searchQuery.isNotEmpty()) "&q=${URLEncoder.encode(searchQuery, "utf-8")}" else "")
                    }) { response ->
                        handleResponse(response.json as JSONObject?, true)
                    }

                val query = effectiveQuery

                if (nounProjectElements == null) {
                    FirestarterK<JSONObject>(
                        lifecycleScope,
                        Dorderio.launchData?.optJSONObject("shutterstock")?.optStringNull("temporary_nounproject_endpoint") ?: "/icons",
                        FormBody.Builder().run {
                            // Pages here are 1-based and worked out from the item offset. With an
                            // offset of 40 and a pageSize of 20, the request asks for page 3.
                            add("page", (1 + if (refresh) 0 else (nounProjectPagination!!.offset / pageSize)).toString())
                            add("limit", pageSize.toString())
                            add("publicDomainOnly", "false")
                            // A selected category is used as the search term ahead of the query.
                            add("searchTerm", selectedCategory.ifEmpty { query })
                            build()
                        },
                        Dorderio.launchData?.optJSONObject("shutterstock")?.optStringNull("temporary_nounproject_host") ?: ServerConfig.baseUrl
                    ) { response ->
                        if (dataKey == this@StickerPicker.dataKey) {
                            // A null or malformed response yields an empty array. That leaves no
                            // icon items and clears hasMore, but does not set the error flag.
                            val json = response.json as JSONObject?
                            val data = json?.optJSONArray("icons") ?: JSONArray()
                            // Icons without a preview_url are dropped. An icon whose required
                            // fields throw is logged and skipped, so one bad entry does not lose
                            // the whole page.
                            nounProjectElements = (0 until data.length()).map { data.getJSONObject(it) }.filter { item ->
                                item.optStringNull("preview_url") != null
                            }.mapNotNull { item ->
                                try {
                                    EditorElement(item.getString("id"), ElementType.sticker).apply {
                                        description = item.getString("attribution")
                                        thumbUrl = item.getString("preview_url")
                                        url = thumbUrl
                                        model = "free"
                                        collection = item.optStringNull("license_description", "none")!!
                                        provider = "noun_project"
                                    }
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown, so stopping the coroutine is not
                                    // logged as a broken icon.
                                    throw e
                                } catch (t: Throwable) {
                                    Logger2.logException(Exception("Broken NounProject icon: $item".toLogString(), t))
                                    null
                                }
                            }.also {
                                if (refresh) {
                                    Cache.pickerElements[nounProjectKey!!] = it.toMutableList()
                                } else {
                                    Cache.pickerElements[nounProjectKey!!]?.addAll(it) ?: Logger2.logException(Exception("Broken pagination for key $nounProjectKey, now is NOUN_PROJECT_${this@StickerPicker.dataKey}"))
                                }
                            }

                            with(nounProjectPagination!!) {
                                if (refresh) offset = 0
                                // The offset grows by the raw count of the response, filtered
                                // entries included, so the next page number stays in step with the
                                // server.
                                offset += data.length()
                                hasMore = data.length() >= pageSize
                            }

                            publishIfReady()
                        }
                    }
                }

                if (elements == null) {
                    // With a query or no category, the marketplace is searched with
                    // effectiveQuery. Otherwise it is searched by the category name.
                    fetchFromMarketplace(refresh, if (searchQuery.isNotEmpty() || selectedCategory.isEmpty()) query else selectedCategory) { items ->
                        elements = items
                        publishIfReady()
                    }
                }

                if (refresh) {
                    if (categories.isEmpty())
                        loadCategories()
                }
            } else {
                // Roles loaded but no provider is selected: a refresh empties the list. A failed
                // role load shows a toast only while the picker is visible.
                if (success && refresh) {
                    clearItems()
                } else if (!success) {
                    if (userVisible)
                        showErrorToast(this, R.string.we_could_not_process_your_request_at_this_time)
                }

                finishLoading()
            }
        }
    }

    /**
     * The base page is split across the sources. With super.pageSize 30 and pageSize2 3, each
     * request asks for 10 items.
     */
    override val pageSize: Int
        get() = super.pageSize / (if (cacheKey != null && getProviders().singleOrNull() != "photodexia") pageSize2 else 1)

    /**
     * Precedence is (base condition && base state) || legacy hasMore. So the legacy sticker state
     * alone is enough to allow another page.
     */
    override fun hasMorePagesCached() = (selectedCategory.isEmpty() || getProviders().singleOrNull() != "photodexia") && super.hasMorePagesCached() || cacheKey?.let(::getRecyclerStateForKey)?.hasMore == true

    /**
     * The cached list is built as icon items + legacy items + base items. Base items are left out
     * for photodexia-only browsing within a category.
     */
    override val cachedElements: List<Licenseable>
        get() = (if (selectedCategory.isEmpty() || getProviders().singleOrNull() != "photodexia") super.cachedElements else emptyList()).let { dorderioElements ->
            (cacheKey?.let(Cache.pickerElements::get) ?: emptyList()) + dorderioElements
        }.let { combinedElements ->
            ((if (getProviders().contains("photodexia")) Cache.pickerElements["NOUN_PROJECT_$dataKey"] else null) ?: emptyList()) + combinedElements
        }

    /**
     * Used for a category when photodexia is a provider. photodexia is left out of the provider
     * filters, and the size is scaled up by pageSize2.
     */
    override fun buildEndpoint(limit: Int, lastPage: Int, searchQuery: String): String = if (selectedCategory.isNotEmpty() && getProviders().contains("photodexia")) {
        buildString {
            append(endpointBase)
            append("?search=${URLEncoder.encode(searchQuery, "utf-8")}&page=$lastPage&size=${limit * pageSize2}")

            val providersAfterNounProject = getProviders().minus("photodexia")
            val providerAfterNounProject = providersAfterNounProject.singleOrNull()

            // A single value is sent as a plain parameter and several as an array parameter. If
            // the set is empty, no parameter is added.
            if (providerAfterNounProject != null) {
                append("&provider=$providerAfterNounProject")
            } else {
                for (provider in providersAfterNounProject) {
                    append("&provider[]=$provider")
                }
            }

            val modelAfterNounProject = getCosts().singleOrNull()

            if (modelAfterNounProject != null) {
                append("&model=$modelAfterNounProject")
            } else {
                for (model in getCosts()) {
                    append("&model[]=$model")
                }
            }

            val collectionsAfterNounProject = getCollections().toMutableSet()

            // A selected collection that belongs to photodexia is removed unless another selected
            // provider also has it.
            Cache.elementProviderCollections
                .filterKeys { it in providersAfterNounProject }
                .values
                .flatMap { ids -> ids.map(::getKeySearchType) }
                .also { keys ->
                    Cache.elementProviderCollections["photodexia"]?.forEach { keySearchType ->
                        val key = getKeySearchType(keySearchType)
                        if (key !in keys)
                            collectionsAfterNounProject.remove(key)
                    }
                }

            val collectionAfterNounProject = collectionsAfterNounProject.singleOrNull()

            if (collectionAfterNounProject != null) {
                append("&collection=$collectionAfterNounProject")
            } else {
                for (collection in collectionsAfterNounProject) {
                    append("&collection[]=$collection")
                }
            }

            // Only the first orientation is sent.
            getOrientations().firstOrNull()?.let {
                append("&orientation=$it")
            }
        }
    } else {
        super.buildEndpoint(limit, lastPage, searchQuery)
    }

    /**
     * An empty result shows a message only when pagination is on. Otherwise 0 is returned.
     */
    override val emptyMessageResId: Int
        get() = if (isPaginationEnabled) R.string.no_results else 0

    /**
     * The number of items taken from one source per slot. Columns 1–3 map to themselves, 4 maps to
     * 3, and higher counts map to half, rounded (5 → 3, 7 → 4). One is subtracted when the icon
     * source is on, and the result never goes below 1. So 4 columns with icons give 2.
     */
    val pageSize2: Int
        get() = max(1, when (val columnCount = columnCount) {
            1, 2, 3 -> columnCount
            4 -> 3
            else -> (columnCount / 2.0).roundToInt()
        } - if (getProviders().contains("photodexia") && isDorderioFlavor && !hasMicroAppFlavor) {
            if (Dorderio.launchData?.optJSONObject("shutterstock")?.optBoolean("temporary_nounproject_api_enabled", true) == true) 1 else 0
        } else {
            0
        })

    /**
     * Non-null only for the "dorderio" category, or for photodexia browsing when a recent
     * photodexia entry maps to one of the selected collections; null disables the legacy sticker
     * source.
     */
    @get:JvmName("getStickerCacheKey")
    val cacheKey: String?
        get() = if (selectedCategory.equals("dorderio", true) || (selectedCategory.isNotEmpty() || searchQuery.isEmpty()) && getProviders().contains("photodexia") && Cache.elementProviderCollections["photodexia"]?.any { getCollections().contains(getKeySearchType(it)) } == true) "${keyPrefix}_$selectedCategory" else null

    /**
     * Has the same structure as hasMorePagesCached: legacy sticker data for cacheKey is enough on
     * its own.
     */
    override fun hasDataFor(dataKey: String) = (selectedCategory.isEmpty() || getProviders().singleOrNull() != "photodexia") && hasData(dataKey) || cacheKey?.let(::hasData) == true

    // Places up to pageSize2 media or other-provider items before each Noun Project or provider-less item, then appends the rest
    fun interleaveProviders(items: Collection<Licenseable>): ArrayList<Licenseable> = ArrayList<Licenseable>().apply {
        // Collects Media items and items with a provider other than "noun_project". The rest are
        // the slot items that get placed between them.
        val nounProjectItems = ArrayList<Licenseable>()

        items.forEach { item ->
            if (item is Media || item.provider != null && item.provider != "noun_project")
                nounProjectItems += item
        }

        val shutterstockItems = items - nounProjectItems
        val pageSize2 = pageSize2

        // With pageSize2 2, the first group A, B, C and the rest X, Y give A, B, X, C, Y.
        for (shutterstockItem in shutterstockItems) {
            repeat(pageSize2) {
                nounProjectItems.removeFirstOrNull()?.let(::add)
            }

            add(shutterstockItem)
        }

        addAll(nounProjectItems)
    }

    /**
     * Each batch is interleaved on its own, so an appended page is not mixed with items already in
     * the list.
     */
    override fun addItems(index: Int, items: Collection<Licenseable>) {
        super.addItems(index, interleaveProviders(items))
    }

    /**
     * A null list is passed through unchanged, so the base class decides what clearing means.
     */
    override fun addAllItems(items: Collection<Licenseable>?) {
        super.addAllItems(if (items != null) interleaveProviders(items) else null)
    }
}
