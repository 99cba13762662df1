package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.toast
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.presentations.R
import com.pixplicity.sharp.Sharp
import java.io.InputStream
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * A paged grid of editor elements (stickers, shapes, backgrounds, texts) that can be narrowed by a
 * category and a search query. Loaded pages are cached in [Cache.pickerElements] under [dataKey];
 * picking an element sends it to the editor as "cmdElementSelected".
 */
abstract class ElementPicker : LockableRecyclerScreenFragment<Licenseable>() {

    /** The screen used for search events; the picker's own screen unless a subclass says otherwise. */
    open val screenType get() = screen

    // Categories

    /** The selected category, "" for none. */
    var category = ""

    val selectedCategory: String get() = category

    /** The categories offered; the first entry, "", stands for "no category". */
    val categories = ArrayList<String>()

    /** Whether this picker offers categories at all. */
    open val hasCategories: Boolean get() = true

    /** Whether the category selector is shown. */
    open val hasCategorySpinner: Boolean get() = hasCategories

    /** The test key of the category selector. */
    open val spinnerContentDescription: String? get() = null

    open val categoryKey: String? get() = spinnerContentDescription

    /** The test key of the search field. */
    open val searchContentDescription: String? get() = null

    /** Replaces the offered categories, after the leading "no category" entry. */
    fun setCategories(names: List<String?>) {
        categories.clear()
        categories.add("")
        names.filterNotNullTo(categories)

        // A category that is no longer offered is dropped.
        if (category !in categories)
            category = ""
    }

    fun showCategories(names: List<String?>) = setCategories(names)

    /** Loads the categories; by default through [fetchCategories]. */
    open fun loadCategories() = fetchCategories()

    open fun fetchCategories() {}

    // Keys and cache

    /** The start of every cache key of this picker. */
    val dataKeyPrefix: String get() = screen?.name ?: javaClass.simpleName

    val keyPrefix: String get() = dataKeyPrefix

    /** Suffix of the preferences this picker keeps (e.g. its last search). */
    val prefsSuffix: String get() = dataKeyPrefix

    override var searchQuery: String = ""

    val isSearchActive: Boolean get() = searchQuery.isNotEmpty()

    /** The cache key of the list shown: the prefix plus the search query, else the category. */
    override val dataKey: String
        get() = buildString {
            append(dataKeyPrefix)
            when {
                searchQuery.isNotEmpty() -> append("_search_").append(searchQuery)
                category.isNotEmpty() -> append('_').append(category)
            }
        }

    /** The paging state of the list shown (the one cached under [dataKey]). */
    val recyclerState get() = dataKey.getRecyclerStateForKey()

    override fun hasMorePagesCached(): Boolean = recyclerState.hasMore

    /** Whether elements are cached under [dataKey]. */
    fun hasData(key: String): Boolean = (Cache.pickerElements[key] as? List<*>)?.isNotEmpty() == true

    open fun hasDataFor(dataKey: String): Boolean = hasData(dataKey)

    override fun hasCache(): Boolean = hasDataFor(dataKey)

    /** The elements cached for the list shown. */
    open val cachedElements: List<Licenseable>
        get() = (Cache.pickerElements[dataKey] as? List<*>)?.filterIsInstance<Licenseable>() ?: emptyList()

    override val cachedItems: List<Licenseable>? get() = cachedElements

    fun clearCache(key: String) {
        Cache.pickerElements.remove(key)
    }

    /** Tells every picker showing [key] that its cached elements changed. */
    fun onCacheUpdated(key: String = dataKey) {
        Event("cmdElementsCacheUpdated", key).postDelayed(0L)
    }

    // Loading

    /** Whether a fetch has completed since the last [fetched] reset. */
    var fetched = false

    val isUserVisible: Boolean get() = userVisible

    var refreshing: Boolean
        get() = swipeRefreshLayout?.isRefreshing == true
        @JvmName("setRefreshingState")
        set(value) = setRefreshing(value)

    val hasItems: Boolean get() = items.isNotEmpty()

    open val columnCount: Int
        get() {
            // One column per 100 dp of width (120 on tablets), at least three.
            val columns = fullDisplaySize.x / if (isTablet) 120 else 100
            return if (columns > 3) columns else 3
        }

    override val spanCount: Int get() = columnCount

    /** Ten rows a page. */
    override val pageSize: Int get() = columnCount * 10

    /** The pixel width of one grid cell, for choosing thumbnail versions. */
    val thumbnailSize: Int get() = resources.displayMetrics.widthPixels / columnCount

    /** Whether this picker pages through its elements. */
    open val supportsPagination: Boolean get() = canPaginateElements

    val canPaginateElements: Boolean get() = isPaginationEnabled

    open val canPaginate: Boolean get() = supportsPagination

    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("isPaginationAllowedValue")
    open val isPaginationAllowed: Boolean get() = canPaginate

    override fun isPaginationAllowed() = isPaginationAllowed

    /** Fetches the first page ([refresh]) or the next one; subclasses fetch their source here and end with [finishLoading]. */
    override fun fetchItems(refresh: Boolean) {}

    override fun onLoadingChanged(loading: Boolean) {
        fetchItems(loading)
    }

    /** The list's first load is a refresh of a paginated list ([onLoadingChanged], where BackgroundPicker fetches). */
    override fun notifyRefreshStarted() = onLoadingChanged(true)

    open fun onRefresh2() {
        super.onRefresh()
    }

    override fun onRefresh() = onRefresh2()

    /**
     * Fetches a page of elements from [endpoint] (offset paging; [query] is appended as is). With a
     * [callback] the response is handed over; otherwise it is parsed, cached under [key] and shown.
     */
    fun fetchElements(
        refresh: Boolean,
        endpoint: String,
        query: String = "",
        key: String = dataKey,
        callback: ((JSONObject?) -> Unit)? = null
    ) {
        val state = key.getRecyclerStateForKey()
        val offset = if (refresh) 0 else state.offset
        val category = category
        val searchQuery = searchQuery

        val url = buildString {
            append(endpoint)
            append(if ('?' in endpoint) '&' else '?')
            append("from=").append(offset).append("&limit=").append(pageSize)
            append(query)
            if (category.isNotEmpty())
                append("&where[category]=").append(URLEncoder.encode(category, "utf-8"))
            if (searchQuery.isNotEmpty())
                append("&q=").append(URLEncoder.encode(searchQuery, "utf-8"))
        }

        FirestarterK<JSONObject>(lifecycleScope, url) {
            val json = result

            if (callback != null) {
                callback(json)
                return@FirestarterK
            }

            // A response for a list no longer shown is dropped.
            if (key != dataKey)
                return@FirestarterK

            val data = json?.optJSONArray("data")

            if (data == null) {
                if (userVisible)
                    toast(R.string.we_could_not_process_your_request_at_this_time)
            } else {
                val elements: List<Licenseable> = parseElements(data, json)

                if (refresh)
                    state.offset = 0
                state.offset += data.length()
                state.hasMore = data.length() >= pageSize

                @Suppress("UNCHECKED_CAST")
                if (refresh)
                    Cache.pickerElements[key] = elements.toMutableList()
                else
                    (Cache.pickerElements[key] as? MutableList<Licenseable>)?.addAll(elements)

                if (refresh)
                    setItems(cachedElements)
                else
                    addAllItems(elements)
            }

            finishLoading()
        }
    }

    /** Turns a response's elements into editor elements. */
    abstract fun parseElements(response: JSONArray, metaData: JSONObject? = null, asImages: Boolean = false): List<EditorElement>

    /** Ends a load: the refresh indicator stops and the load counts as fetched. */
    fun finishLoading() {
        fetched = true
        setRefreshing(false)
    }

    fun clearItems() {
        setItems(emptyList())
    }

    fun clearRecycler() = clearItems()

    fun clearAndReload() {
        clearItems()
        setRefreshing(true)
        onLoadingChanged(true)
    }

    fun refreshRecycler(key: String, delayMs: Long) {
        if (key == dataKey)
            Event("cmdElementsCacheUpdated", key).postDelayed(delayMs)
    }

    fun showEmptyState() {
        clearItems()
        finishLoading()
    }

    open fun isEmptyView(): Boolean = items.isEmpty()

    // Search

    open fun hasSearch(): Boolean = false

    /** Runs a search for [query]; page 1 starts the list over. */
    open fun onSearch(query: String, page: Int) {
        searchQuery = query
        if (page <= 1) clearAndReload() else fetchItems(false)
    }

    open fun clearSearchText() {}

    open fun isReady(): Boolean = true

    open fun setCacheEmpty(refresh: Boolean) {}

    // Empty state

    @get:androidx.annotation.StringRes
    open val emptyMessageResId: Int get() = R.string.no_results

    override val emptyTextRes: Int get() = emptyMessageResId

    /** Shown instead of the empty message to a signed-out user; "" for none. */
    open val signInPrompt: String get() = ""

    override val emptyMessage: String
        get() = if (!isLoggedIn && signInPrompt.isNotEmpty()) signInPrompt
        else if (emptyTextRes != 0) getString(emptyTextRes) else ""

    // Items

    /** View types: 0 an element paid for by the customization workspace, 1 a free or included one, 2 a locked one. */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item.paid && !item.includedInSubscription) 2 else 1
    }

    override fun getItemLayoutId(viewType: Int): Int = when {
        viewType == Recycler.FOOTER_VIEW -> super.getItemLayoutId(viewType)
        viewType < 0 -> emptyLayoutId
        viewType == 0 -> R.layout.item_image_unlocked
        viewType == 2 -> R.layout.item_image_locked
        else -> R.layout.item_image
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<Licenseable> = when {
        viewType == Recycler.FOOTER_VIEW -> FooterViewHolder(v)
        viewType < 0 -> onCreateViewHolder(viewType, v)
        else -> ElementViewHolder(v)
    }

    /** The holder for the empty and other special rows (negative view types). */
    open fun createHolderForPosition(viewType: Int, v: View): ItemHolder = EmptyItemHolder(v)

    override fun onCreateViewHolder(viewType: Int, v: View): RecyclerViewHolder<Licenseable> = createHolderForPosition(viewType, v)

    override fun onItemClick(position: Int, v: View) {
        items.getOrNull(position)?.let { select(it, v, position) }
    }

    /** Whether [item] is paid for by the customization workspace the user searches for. */
    fun isPaidWithCustomization(item: Licenseable, enabled: Boolean): Boolean =
        (this as? SearchOptions)?.run { item.isCustomizationPurchase(enabled) } == true

    /** Picks [item]; by default through [onElementSelected]. */
    open fun select(item: Licenseable, v: View, position: Int) = onElementSelected(item, v, position)

    /** Closes the picker and sends [item] to the editor. */
    open fun onElementSelected(item: Licenseable, v: View, position: Int) {
        trackElementSelected(item)
        goBack2()
        Event("cmdElementSelected", item).postDelayed(0L)
    }

    fun trackElementSelected(item: Licenseable) {
        Analytics.logEvent(
            "element_selected",
            mapOf<String, String?>(
                "screen" to screenName,
                "id" to item.licenseId,
                "provider" to item.provider,
                "category" to category.ifEmpty { null },
                "search" to searchQuery.ifEmpty { null }
            )
        )
    }

    /** Closes the picker: its own activity, or back within a drawer activity. */
    fun finish() {
        val activity = activity
        if (activity is DrawerActivity) goBack2() else activity?.finish()
    }

    /** A grid cell showing an element's thumbnail (or its SVG). */
    inner class ElementViewHolder(v: View) : BaseItemHolder(v) {
        val thumbnail: ImageView = v.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: Licenseable) {
            val svg = (item as? EditorElement)?.svgString

            if (item.thumbUrl == null && svg != null) {
                thumbnail.setImageDrawable(
                    try {
                        object : Sharp() {
                            override fun open(): InputStream = svg.byteInputStream()
                        }.getSharpPicture().drawable
                    } catch (e: RuntimeException) {
                        null
                    }
                )
            } else {
                loadImage(item.thumbUrl, thumbnail, modification = {})
            }
        }
    }
}
