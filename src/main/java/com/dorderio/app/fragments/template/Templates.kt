package com.dorderio.app.fragments.template

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.app.model.PaginationData
import com.dorderio.app.utilities.getProject
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.hasGlobalTemplateAccess
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.usesDorderioTemplates
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.squareup.picasso.RequestCreator
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.ARG_SEARCH
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.uiDispatcher
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The templates of one format (or of all formats) as a paged grid: the TEMPLATES screen, and the
 * base of GridTemplates and GeneratedTemplates. What it was opened for comes from its arguments
 * ("argPickTemplateFlowType", "argLayoutFormat", "argRestrictedTemplate", "argProject",
 * "argShowAll", "argTemplateId").
 */
open class Templates : RecyclerScreenFragment<TemplateListEntry>() {

    val repository get() = Dorderio.repository
    val formatsRepository get() = Dorderio.formatsRepository

    override val screen: Screen
        get() = Screen.TEMPLATES

    /** The screen whose cache key this list's data is kept under. */
    open val defaultScreen: Screen
        get() = Screen.TEMPLATES

    open val analyticsScreen: Screen
        get() = screen

    val pickTemplateFlow: PickTemplateFlow by lazy {
        arguments?.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: PickTemplateFlow.CREATE
    }

    val showAll: Boolean get() = arguments?.getBoolean("argShowAll") == true

    val project: Project? by lazy { arguments?.getProject() }

    var restrictedTemplate: RestrictedTemplate? = null

    var layoutFormat: LayoutFormat? = null

    /** The format the list is filtered to; null lists all formats. */
    val format: LayoutFormat? get() = layoutFormat

    /** The formats the items may be in, used to find the format of an item. */
    val formats: List<LayoutFormat> get() = formatsRepository.formats

    val restrictions: JSONObject? get() = arguments?.getString("argRestrictions")?.let { JSONObject(it) }

    /** A template to open once it shows up in the fetched list ("argTemplateId"). */
    var lastTemplateId: Long? = null

    /** The template opened last, so it can be scrolled to on return. */
    var lastItemId: Long? = null

    @get:JvmName("getIsInEditor")
    val isInEditor: Boolean get() = pickTemplateFlow.isInEditor

    fun isInEditor(): Boolean = isInEditor

    open val isPreviewEnabled: Boolean get() = true

    open val isAddingPage: Boolean get() = pickTemplateFlow.isAddingPage

    open val isSearchEnabled: Boolean get() = true

    override var searchQuery: String = ""

    val isSearchRequest: Boolean get() = isSearchEnabled && searchQuery.isNotBlank()

    /** Identifies the list on screen (a search's is its own); a response for another key only fills the cache. */
    open val sourceName: String
        get() = "${defaultScreen.key}_${companyScope()}_${restrictedTemplate?.formatKey ?: layoutFormat?.key ?: "ALL_FORMATS"}" +
            if (isSearchRequest) "_$searchQuery" else ""

    open val cacheKey: String
        get() = sourceName

    override val dataKey: String
        get() = cacheKey

    /** Tag of this list's Picasso requests, so they can be paused and cancelled together. */
    val picassoTag: String get() = "${javaClass.simpleName}_${hashCode()}"

    /** Set once one holder queued the previews of the items after it. */
    @Volatile var preloadQueued = false

    /** Preload targets by url: Picasso keeps targets only weakly. */
    val preloadTargets = HashMap<String, Any>()

    /** Whether this list is not a page on its way in or out of a pager (a pager shows its selected page to the user). */
    val isPagerSettled: Boolean
        get() = pager == null || userVisible

    private fun companyScope(): String =
        if (showAll && hasGlobalTemplateAccess()) "examplecorp" else currentCompanyId().toString()

    // Setup

    override val refreshLayoutUsed: Boolean get() = true

    override val defaultNumColumns: Int
        get() = if (isLargeTablet) 4 else if (isTablet) 3 else 2

    /** Reads the arguments; runs before the list is set up. */
    open fun onCreate2(state: Bundle?) {
        val args = arguments ?: return

        args.getString("argRestrictedTemplate")?.let {
            restrictedTemplate = it.fromJsonOrNull(BrandingTemplateTypeToken())
        }

        args.getString("argLayoutFormat")?.let {
            layoutFormat = it.fromJsonOrNull(object : TypeToken<LayoutFormat>() {})
        }

        args.getString(ARG_SEARCH)?.let { searchQuery = it }

        if (state == null && args.containsKey("argTemplateId"))
            lastTemplateId = args.getLong("argTemplateId")

        canRefresh = !isInEditor
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        onCreate2(savedInstanceState)
        super.onScreenCreated(savedInstanceState)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                lifecycleScope.launch { scrollStateChangedImageLoading(newState, recyclerView) }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && canLoadMore() && swipeRefreshLayout?.isRefreshing != true && lastVisibleLayoutPosition() >= items.size - 4)
                    fetchItems(false)
            }
        })

        lifecycleScope.launch { refreshLayoutFormat() }
    }

    // Data

    fun isCacheStale(key: String): Boolean = isDataExpired(key)

    fun isCacheValid(): Boolean = !needsFetch()

    fun updateCacheTime(key: String) = setLastUpdate(key)

    @Suppress("UNCHECKED_CAST")
    private fun cachedTemplates(): List<TemplateListEntry>? = Cache.generatedTemplates[cacheKey] as? List<TemplateListEntry>

    /** Whether the list has to come from the server rather than from the cache. */
    open fun canRefresh(): Boolean = canRefresh

    open fun needsFetch(): Boolean = cachedTemplates() == null || isCacheStale(cacheKey)

    open fun canLoadMore(): Boolean = !isInEditor && !isSearchRequest && paginationData().hasMore

    fun paginationData(): PaginationData = cacheKey.getRecyclerStateForKey()

    /** Shows what the cache holds for this list. */
    override fun refreshFromCache() {
        val cached = cachedTemplates()
        if (cached == null) fetchItems(true) else setFilteredItems(cached)
    }

    /**
     * Fetches a page of the templates of [format] (all formats without one) from the versioned
     * templates endpoint; [refresh] starts again at the first page.
     */
    override fun fetchItems(refresh: Boolean) {
        // A format made here (isCustom) has no templates on the server: its list is its blank
        // template (id 0), which starts a blank design of its size (TemplateActions.selectTemplate).
        if (layoutFormat?.isCustom == true) {
            if (refresh) setFilteredItems(listOf(Template()))
            return stopRefreshing()
        }
        val paging = paginationData()
        val limit = if (isTablet) 30 else 20
        val first = if (refresh) 0 else paging.offset
        val path = layoutFormat?.let { "brand/companies/%1\$s/formats/%2\$s/templates?consume".format(companyScope(), it.id) }
            ?: "brand/companies/%1\$s/templates?consume".format(companyScope())
        val query = "=true&limit=$limit&first=$first" + if (isSearchRequest) "&search=${Uri.encode(searchQuery)}" else ""
        // A versioned key names the whole list: a search asks the endpoint itself with its query
        val templatesApi = if (isSearchRequest) Pair(path + query, ServerConfig.getBaseUrl())
            else Dorderio.versionedEndpointsRepository.resolveEndpoint(path, query)
        val key = cacheKey

        lifecycleScope.launch(ioDispatcher) {
            val response = repository.request(templatesApi.first, baseUrl = templatesApi.second)
            withContext(uiDispatcher) {
                handleBrandingTemplates(response, refresh, paging, limit, key, key, templatesApi)
            }
        }
    }

    fun refetchItems() {
        setRefreshing(true)
        fetchItems(true)
    }

    override fun onRefresh() {
        if (canRefresh()) refetchItems() else onRefreshFinished()
    }

    override fun setRefreshing(refreshing: Boolean) = setRefreshingAsync(refreshing)

    override fun onRefreshFinished() = stopRefreshing()
    override fun refreshFinished() = stopRefreshing()
    fun finishRefresh() = stopRefreshing()
    fun refreshDone() = stopRefreshing()

    /** Ends a refresh that brought nothing; an empty list shows its empty view. */
    fun refreshFailed() {
        stopRefreshing()
        if (isEmpty()) showEmptyView()
    }

    /** A message about the list, in [color], shown over it. */
    fun showMessage(text: String, color: Int) {
        showSnackbarText(text, Snackbar.LENGTH_LONG, color)
    }

    /** Replaces the list with [items]. */
    open fun setFilteredItems(items: Collection<TemplateListEntry>?) {
        super.setItems(items)
        onItemsLoaded(items?.isNotEmpty() == true)
    }

    fun setTemplates(items: Collection<TemplateListEntry>) = setFilteredItems(items)

    open fun addTemplates(items: Collection<TemplateListEntry>) {
        addAll(items)
    }

    /** Redraws the items from the cache after one of them changed (e.g. a restricted template loaded). */
    override fun updateItems() {
        cachedTemplates()?.let { setFilteredItems(it) } ?: notifyDataSetChanged()
    }

    /** Re-lists the cached items of this format once the data for [sourceName] arrived. */
    fun listOrGrid(refresh: Boolean) {
        if (refresh) refreshFromCache() else updateItems()
    }

    open fun onItemsLoaded(hasItems: Boolean) {
        preloadQueued = false
        if (!hasItems && isEmpty()) showEmptyView()
    }

    fun showPlaceholder() = showEmptyView()

    fun showEmptyView() {
        setItems(emptyList())
    }

    // Items

    open fun canAddPageTemplate(): Boolean = isAddingPage

    /** Whether the previews fill the cell width (and keep their own height). */
    fun scalesByWidth(): Boolean = layoutFormat == null

    /** Whether items of any format are listed, each sized by its own format. */
    fun showsAllFormats(): Boolean = layoutFormat == null && restrictedTemplate == null

    fun getFormatOf(item: TemplateListEntry): LayoutFormat? =
        layoutFormat ?: (item as? Template)?.let { template -> formats.firstOrNull { format: LayoutFormat -> format.id == template.formatId } }

    fun dataPosition(adapterPosition: Int): Int = toDataPosition(adapterPosition)

    fun lastVisibleLayoutPosition(): Int = lastVisiblePosition

    /** Cell size for [knownSize] (or the format's aspect ratio) in this list's columns. */
    fun calculateCellSize(format: LayoutFormat?, knownSize: Size?): Size {
        val columns = defaultNumColumns
        val width = (recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight).toFloat() / columns
        val ratio = knownSize?.let { it.height / it.width } ?: format?.let { it.height / it.width } ?: 1f
        return Size(width, width * ratio)
    }

    /** Gives this cell view the list's cell height ([RightCellSizeOnLaidOut]) once the list is laid out. */
    fun View.setRightCellSize(format: LayoutFormat? = layoutFormat, knownSize: Size? = null, minHeight: Int = 0) =
        doWithRecyclerView(RightCellSizeOnLaidOut(this, this@Templates, format, knownSize, minHeight))

    override fun getItemLayout(viewType: Int): Int = if (viewType == 2) R.layout.item_blank_template else R.layout.item_template_preview

    /** A custom format's list holds only its blank template (see [fetchItems]). */
    override fun getItemViewType(position: Int): Int = if (layoutFormat?.isCustom == true) 2 else super.getItemViewType(position)


    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<TemplateListEntry> = onCreateViewHolder(viewType, v)

    override fun onCreateViewHolder(viewType: Int, v: View): RecyclerViewHolder<TemplateListEntry> = if (viewType == 2) BlankViewHolder(v) else TemplateViewHolder(v)

    /** The blank template: shows the format's size; a tap starts a blank design of it. */
    inner class BlankViewHolder(v: View) : BaseItemHolder(v) {
        init {
            v.findViewById<View>(R.id.tvLabel).setRightCellSize()
        }

        override fun bind(position: Int, item: TemplateListEntry) {
            itemView.findViewById<TextView>(R.id.tvSize).text = layoutFormat?.dimensionsText
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val item = items.getOrNull(position) ?: return
        lastItemId = item.id
        openTemplate(v, position, item)
    }

    /** Opens [item] for the flow this list was opened in; [view] is its cell, for the transition. */
    open fun openTemplate(view: View?, position: Int, item: TemplateListEntry) {
        val template = item as? Template ?: return
        actions.select(view, position, template)
    }

    /** The shared template-picking logic, run for this list. */
    val actions: TemplateActions by lazy {
        object : TemplateActions {
            override fun getFragment(): ScreenFragment = this@Templates
            @Suppress("UNCHECKED_CAST")
            override fun getItems(): ArrayList<Template> = ArrayList(this@Templates.items.filterIsInstance<Template>())
            override fun getDefaultParams(): JSONObject? = restrictions
            override fun getFlow(): PickTemplateFlow = pickTemplateFlow
            override fun getProject(): Project? = project
            override fun isShowAll(): Boolean = showAll
            override fun isRestricted(): Boolean = isRestrictedUser()
            override fun getDefaultFormat(): LayoutFormat? = layoutFormat
            override fun getFormatOf(item: Template): LayoutFormat? = this@Templates.getFormatOf(item)
            // Locks belong to home sections; the full list of a format has none.
            override fun isLocked(): Boolean = false
            override fun isInEditor(): Boolean = this@Templates.isInEditor
            override fun opensInDorderioApp(): Boolean = usesDorderioTemplates()
            override fun getRestrictedTemplate(): RestrictedTemplate? = restrictedTemplate
            override fun getExpensesRepository(): ExpensesRepository = Dorderio.expensesRepository
            override fun getSourceName(): String = sourceName
            override suspend fun getPreviewUri(view: View?, position: Int, item: Template): Uri? =
                view?.let { overridePreview(it, position, item) ?: this@Templates.getPreviewUri(it, position, item) }
            override fun setPage(page: Int) {
                recyclerView.scrollToPosition(page)
            }
            override fun notifyOwnedTemplatesChanged() = notifyDataSetChanged()
        }
    }

    /** A preview the subclass renders itself (e.g. from a web view); null uses the item's preview url. */
    open suspend fun overridePreview(view: View, position: Int, item: TemplateListEntry?): Uri? = null

    open suspend fun getPreviewUri(view: View, position: Int, item: TemplateListEntry?): Uri? = null

    // Image loading

    fun resumeImageLoad(force: Boolean) = resumeImageLoading(force)

    fun pauseImageLoad(skipLoadIfVisible: Boolean) = pauseImageLoading(skipLoadIfVisible)

    fun resumeImageLoading(force: Boolean) {
        if (force || isPagerSettled)
            Picasso.get().resumeTag(picassoTag)
    }

    fun pauseImageLoading(skipLoadIfVisible: Boolean) {
        // Visible previews keep loading unless asked to skip them too
        if (skipLoadIfVisible || !isShowing())
            Picasso.get().pauseTag(picassoTag)
    }

    fun isShowing(): Boolean = isResumed && userVisible

    /** Shown, the page resumes the previews paused while it was off screen (onPreviewLoaded), as a scroll does. */
    override fun onShown() {
        super.onShown()
        resumeImageLoad(false)
    }

    val isUserVisible: Boolean get() = userVisible

    override fun onDestroyView() {
        Picasso.get().cancelTag(picassoTag)
        Picasso.get().cancelTag(picassoTag + "_PRELOAD_QUEUE")
        preloadTargets.clear()
        super.onDestroyView()
    }

    // Holders

    /** A cell showing a template preview; [imageView] is the view the preview is drawn in. */
    abstract inner class BaseTemplateViewHolder(open val imageView: View, v: View) : BaseItemHolder(v) {

        abstract fun loadPreview(position: Int, item: Template, r: RestrictedTemplate?, f: LayoutFormat?)

        override fun bind(position: Int, item: TemplateListEntry) {
            val template = item as? Template ?: return
            val restricted = item as? RestrictedTemplate ?: restrictedTemplate
            loadPreview(position, template, restricted, getFormatOf(item))
        }

        fun currentPosition(): Int = adapterPosition
    }

    /** A cell with the template's preview image. */
    open inner class TemplateViewHolder(v: View) : BaseTemplateViewHolder(v.findViewById<View>(R.id.ivCover) as ImageView, v) {
        val image: ImageView get() = imageView

        override val imageView: ImageView get() = super.imageView as ImageView

        /** Loads [url] into [target] through this list ([loadImageWithCallback]); [callback] gets [data] and whether it loaded. */
        fun <C> loadImage(
            url: String?,
            target: ImageView,
            tag: Any?,
            data: C,
            modification: Recycler<TemplateListEntry>.(RequestCreator) -> Unit,
            callback: (C, Boolean) -> Unit
        ) = loadImageWithCallback(url, target, tag, data, modification, callback)

        override fun loadPreview(position: Int, item: Template, r: RestrictedTemplate?, f: LayoutFormat?) {
            TemplateViewHolderLoadPreview(this, this@Templates, r, position, f, item).invoke()
        }
    }

    companion object {
        fun refreshFromCache(templates: Templates) = templates.refreshFromCache()
        fun fetchItems(templates: Templates) = templates.fetchItems(true)
    }
}
