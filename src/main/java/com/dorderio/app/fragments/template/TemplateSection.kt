/*
 * Shows one home section's templates as a nested, horizontally laid out list of preview cells. Its
 * content is keyed by company and selected format: placeholder cells appear until a cached or
 * fetched list exists. On refresh it fetches templates from a versioned endpoint, caches them
 * under that key and shows only those whose format is selectable, capped at pageLimit. Each cell
 * is sized from the nested recycler's height and an aspect ratio. Cover images load through a
 * chain of cache, network, fallback cache and fallback network, and every step re-checks that the
 * holder still shows the same position and key. Taps, events and version checks go to a lazily
 * built TemplateActions delegate.
 */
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
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.fragments.PreviewAttachListener
import com.dorderio.app.fragments.PreviewScrollListener
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.app.network.reportFallbackUsed
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.isAutomationEnabledForAndroid as autoCreateAvailable
import com.dorderio.app.utilities.isLibraryUnlocked as canUseAnyTemplate
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.hasGlobalTemplateAccess
import com.dorderio.app.utilities.hasPremium as hasPremiumAccess
import com.dorderio.app.utilities.hasPaidAccess as hasUnlimitedAccess
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.app.utilities.isInChildWorkspace
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.registerWithEventBus
import com.dorderio.app.utilities.usesDorderioTemplates
import com.dorderio.app.utilities.restrictsAllPreviews
import com.dorderio.core.base.appContext
import com.dorderio.core.base.colorFromAttr
import com.dorderio.core.base.colorFromRes
import com.dorderio.core.base.displaySizeDp
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.pxToDp
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.argumentsOf
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logVerbose
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.normalizedUrl
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.parseJson
import com.dorderio.core.util.readJsonArgument
import com.dorderio.core.util.titleCase
import com.dorderio.core.util.uiDispatcher
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import com.dorderio.core.util.ColorUtils2 as ColorHelper
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.presentations.R.attr as Attrs
import com.dorderio.presentations.R.color as Colors
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * A nested template list for one home section; formatCategory, when given, takes precedence over
 * the section's own current category.
 */
class TemplateSection(
    fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerViewHolder<*>,
    homeSection: HomeSection,
    val project: Project?,
    formatCategory: FormatCategory? = null
) : FragmentNestedRecycler<TemplateListEntry>(fragment, recyclerView, viewHolder), AnimatedPreview<TemplateListEntry> {

    /**
     * Only markLoaded sets this, and nothing here resets it.
     */
    var loaded = false

    var selectedId: Long? = null

    val repository = Dorderio.repository
    val versionedEndpoints = Dorderio.versionedEndpointsRepository

    /**
     * Read once at construction, so later changes to the home section's category value are not
     * picked up here.
     */
    var formats: FormatCategory? = formatCategory ?: homeSection.formatCategory.value

    /**
     * Derived from the initial formats and not recomputed if formats is reassigned later.
     */
    var defaultFormat: LayoutFormat? = homeSection.defaultFormat(formats)

    override val emptyTextRes: Int = R.string.nothing_here_yet

    /**
     * Bundle.getBoolean yields false when the argument is absent.
     */
    val showAll: Boolean = argumentsOf(fragment).getBoolean("argShowAll")

    /**
     * Falls back to CREATE when the argument is missing or is not a PickTemplateFlow.
     */
    val pickTemplateFlow: PickTemplateFlow =
        argumentsOf(fragment).getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: PickTemplateFlow.CREATE

    val restrictedTemplate: RestrictedTemplate? = if (argumentsOf(fragment).containsKey("argRestrictedTemplate")) {
        readJsonArgument(argumentsOf(fragment), "argRestrictedTemplate", ItemTypeToken())
    } else {
        null
    }

    /**
     * When present, the argument must hold a JSON object string, because the JSONObject
     * constructor throws on anything else.
     */
    val restrictions: JSONObject? = if (argumentsOf(fragment).containsKey("argRestrictions")) {
        JSONObject(argumentsOf(fragment).getString("argRestrictions")!!)
    } else {
        null
    }

    /**
     * Evaluated once. Company members browsing with showAll get a restricted preview when they
     * have global template access. Without it, they get one when the default format is not usable
     * or the category is not accessible. Example: defaultFormat and formats both null leave
     * available null, so the result is true.
     */
    var hasRestrictedPreview: Boolean = when {
        restrictsAllPreviews() -> true
        isCompanyMember() && showAll -> if (hasGlobalTemplateAccess()) {
            true
        } else {
            val available = defaultFormat?.isUsable(formats) ?: formats?.isAccessible()
            available != true
        }
        else -> false
    }

    /**
     * A concurrent set; isPlaying reads it and onNotPlayable removes from it.
     */
    override val pendingItems: MutableSet<TemplateListEntry> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Replacing this changes keys and endpoints built from it, but not formats or defaultFormat,
     * which were taken from the constructor argument.
     */
    var homeSection: HomeSection = homeSection

    /**
     * Runs after every property declared above it, so formats, defaultFormat, the argument values
     * and pendingItems are set before the first load. setupRecycler comes before loadIfNeeded so
     * the scroll listener is in place when items arrive.
     */
    init {
        registerWithEventBus()
        setupRecycler(null)
        loadIfNeeded()
        recyclerView.addOnChildAttachStateChangeListener(PreviewAttachListener(this))
    }

    /**
     * Sizes [view] to fit the nested recycler height and the aspect ratio of the given size, format or project.
     * Returns null while the size cannot be determined yet.
     */
    fun RecyclerViewHolder<TemplateListEntry>.setRightCellSize(
        view: View,
        dataKey: String = recycler?.dataKey ?: "",
        position: Int = -1,
        minWidth: Int = dpToPx(64).toInt(),
        format: LayoutFormat? = null,
        size: Size? = null
    ): Size? {
        if (dataKey.isEmpty()) return null

        // Only bind passes a position; the construction-time calls use -1 and skip the zero-height
        // check.
        if (position > -1) {
            val nestedRecyclerView = recycler?.recyclerView
            // A height of 0 means the nested list is not laid out yet. The cell wraps its content
            // (-2) and, once layout happens, the position is updated so bind runs again with a
            // real height. The update is dropped if the section has switched to another data key
            // meanwhile.
            if (nestedRecyclerView != null && nestedRecyclerView.height == 0) {
                logDebug("Nested recycler height 0 for $dataKey, position $position")
                setCellWidth(-2, view)
                recycler?.let { nested ->
                    nested.recyclerView.onLaidOut(nested.fragment) {
                        if (dataKey == this@setRightCellSize.recycler?.dataKey) {
                            logDebug("Nested recycler laid out, height now $height for $dataKey, position $position")
                            this@setRightCellSize.recycler?.updateItem(position)
                        }
                    }
                }
                return null
            }
        }

        // True when format is null or its key ends in _ALL_FORMATS. Without a project or an
        // explicit size, nothing gives an aspect ratio, so the cell wraps its content and no size
        // is returned.
        if (format?.key?.endsWith("_ALL_FORMATS") != false) {
            if ((recycler as? TemplateSection)?.project == null && size == null) {
                setCellWidth(-2, view)
                return null
            }
        }

        // cellHeight is the list height in dp minus the 8dp margin. Example: a 200dp list and a
        // project page of 1080×1920 give a height of 192, a ratio of about 1.78 and a width of
        // about 108dp. A missing project gives a ratio of 1, so width equals height.
        val margin = 8f
        val cellHeight = this@TemplateSection.recyclerView.height.pxToDp().toFloat() / 1 - margin
        val aspectRatio = if (size != null) {
            size.height / size.width
        } else if (format == null) {
            this@TemplateSection.project?.let {
                it.pages.first().height.toFloat() / it.pages.first().width.toFloat()
            } ?: 1f
        } else {
            format.height / format.width
        }
        val cellWidth = cellHeight / aspectRatio
        logVerbose("cellWidth: $cellWidth, cellHeight: $cellHeight")
        // Converted back to pixels; this unfitted size is what callers get back.
        val cellSize = Size(dpToPx(cellWidth), dpToPx(cellHeight))
        // The applied width is the larger of minWidth (64dp by default) and the width fitCellSize
        // derives using 32dp padding and 8dp spacing.
        recycler?.let {
            setCellWidth(
                max(
                    minWidth,
                    it.fitCellSize(
                        cellSize,
                        it.recyclerView,
                        padding = dpToPx(32).toInt(),
                        spacing = dpToPx(margin).toInt()
                    ).width.toInt()
                ),
                view
            )
        }
        return cellSize
    }

    /**
     * A format is selectable when it is enabled, usable within the given group, and not thin for
     * the current phone or tablet layout.
     */
    fun isSelectableFormat(format: LayoutFormat, formatGroup: FormatCategory?): Boolean =
        format.isEnabled() && format.isUsable(formatGroup) && format.isNotThin(fragment.isTablet)

    val isPlaceholderOnly: Boolean
        get() = isLocked

    /**
     * A locked category never reloads. Otherwise shouldRefreshData decides for the current key.
     */
    override val shouldReload: Boolean
        get() = !isLocked && shouldRefreshData(dataKey)

    override val isPaginated: Boolean
        get() = false

    /**
     * Always null.
     */
    val defaultId: Long?
        get() = null

    val expensesRepository: ExpensesRepository
        get() = Dorderio.expensesRepository

    /**
     * True while the first shown entry is a placeholder template, as after initialItems or
     * placeholderItems.
     */
    override val showsPlaceholders: Boolean
        get() = (items.firstOrNull() as? Template)?.isPlaceholder == true

    val isRestricted: Boolean
        get() = isRestrictedUser()

    /**
     * Always null, so the actions delegate reports no default format.
     */
    val forcedFormat: LayoutFormat?
        get() = null

    val isLocked: Boolean
        get() = formats?.isLocked == true

    val isNested: Boolean
        get() = true

    /**
     * Recomputed on every read, so it follows changes to defaultFormat, formats and the company.
     */
    override val dataKey: String
        get() = buildDataKey(selectedFormat)

    /**
     * Caps the placeholder count, the request limit and the number of shown templates.
     */
    val pageLimit: Int
        get() = if (fragment.isTablet) 30 else 20

    /**
     * Order of choice: defaultFormat first. For CUSTOM_FORMATS, the first format whose id is not
     * "0". Otherwise, the single enabled format. With two enabled formats singleOrNull gives null,
     * and the key then ends in _ALL_FORMATS.
     */
    val selectedFormat: LayoutFormat?
        get() = defaultFormat ?: if (homeSection.key == "CUSTOM_FORMATS") {
            formats?.formats?.firstOrNull { it.id != "0" }
        } else {
            formats?.formats?.singleOrNull { it.isEnabled() }
        }

    /**
     * Used for logs, analytics and the actions' source name. With no company it is the format or
     * category key. In a top-level workspace of company 7 it is "WORKSPACE_7". In a child
     * workspace it is the first parent's id plus the title-cased category title, or
     * "WORKSPACE_<parent id>" when there is no title. Any null ends as "UNKNOWN".
     */
    val sectionName: String
        get() {
            val company = currentCompany()
            val name = if (company == null) {
                defaultFormat?.key ?: formats?.key
            } else if (!isInChildWorkspace()) {
                "WORKSPACE_${company.id}"
            } else {
                company.parentCompanies?.firstOrNull()?.let { parent ->
                    formats?.title?.let { "${parent.id} ${titleCase(it)}" } ?: "WORKSPACE_${parent.id}"
                }
            }
            return name ?: "UNKNOWN"
        }

    /**
     * When unlocked and nothing is cached for the key, the list gets pageLimit copies of one
     * shared placeholder instance (20 on phones, 30 on tablets).
     */
    override val initialItems: List<TemplateListEntry>? get() {
        if (!isLocked && Cache.sectionTemplates[dataKey] == null) {
            val list = ArrayList<TemplateListEntry>()
            val placeholder = Template().apply { isPlaceholder = true }
            for (i in 0 until pageLimit) {
                list.add(placeholder)
            }
            return list
        }
        return null
    }

    /**
     * Returns nothing when locked or when the key already has a cached list.
     */
    override fun placeholderItems(): List<TemplateListEntry>? {
        if (isLocked || Cache.sectionTemplates[dataKey] != null) return null
        val category = formats
        // Filtering applies only if at least one format is selectable, so a category with none
        // still shows placeholders.
        val onlySelectable = category?.formats?.any { isSelectableFormat(it, category) } == true
        val categoryFormats = category?.formats
        // An empty format list also satisfies all, so it takes this branch and yields no
        // placeholders; the modulo below therefore never sees a size of 0.
        if (category != null && categoryFormats != null && categoryFormats.all { it.id == "0" }) {
            val usableFormats = if (onlySelectable) {
                categoryFormats.filter { isSelectableFormat(it, category) }
            } else {
                categoryFormats
            }
            return usableFormats.map { format ->
                Template().apply {
                    isPlaceholder = true
                    formatId = format.id
                }
            }.toMutableList()
        }
        // Cycles through the formats by index. Example: 3 formats where the second is not
        // selectable, on a phone (20), drops i = 1, 4, 7, 10, 13, 16, 19 and leaves 13
        // placeholders. Without a category, a placeholder keeps its own default formatId.
        return (0 until pageLimit).mapIndexedNotNull { i, _ ->
            val format = category?.formats?.let { it.getOrNull(i % it.size) }
            if (onlySelectable && format != null && !isSelectableFormat(format, category)) {
                null
            } else {
                Template().apply {
                    isPlaceholder = true
                    formatId = format?.id ?: formatId
                }
            }
        }
    }

    /**
     * Prefers the category's format with the template's formatId, then the template's own format.
     * Entries that are not Templates give null.
     */
    fun formatOf(template: TemplateListEntry): LayoutFormat? {
        val item = template as? Template ?: return null
        return formats?.formats?.firstOrNull { it.id == item.formatId } ?: item.format
    }

    fun onItemAdded(item: TemplateListEntry) {
    }

    /**
     * The category group's templates come first, then the cache for the current key, then an empty
     * list.
     */
    override val cachedItems: List<TemplateListEntry> get() =
        formats?.getGroup()?.templates ?: Cache.sectionTemplates[dataKey] ?: emptyList()

    override fun isPlaying(item: TemplateListEntry): Boolean = pendingItems.contains(item)

    /**
     * View type 2 uses the blank layout, 3 the locked layout, and every other type the normal
     * preview.
     */
    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        2 -> R.layout.item_blank_template
        3 -> R.layout.item_template_preview_locked
        else -> R.layout.item_template_preview
    }

    /**
     * The key is computed once before the request, so the result is cached under the key in effect
     * when it was sent, even if the section changes while it runs.
     */
    override fun refreshFromNetwork() {
        super<FragmentNestedRecycler>.refreshFromNetwork()
        val singleFormat = selectedFormat
        val dataKey = buildDataKey(singleFormat)
        // With a single format, templates are fetched per format; otherwise per campaign. The
        // company segment uses the fixed "examplecorp" only with showAll and global access, the
        // same rule as buildDataKey, so the request and its cache key agree.
        val templatesApi: Pair<String, String> = if (singleFormat != null) {
            versionedEndpoints.resolveEndpoint(
                "brand/companies/%1\$s/formats/%2\$s/templates?consume".format(
                    if (!showAll || !hasGlobalTemplateAccess()) currentCompanyId() else "examplecorp",
                    singleFormat.id
                ),
                "=true&limit=$pageLimit&first=0"
            )
        } else {
            // A custom-formats section without a single format has no campaign endpoint, so the
            // refresh ends without a request.
            if (homeSection.key == "CUSTOM_FORMATS") {
                refreshFinished()
                return
            }
            versionedEndpoints.resolveEndpoint(
                "brand/companies/%1\$s/campaigns/%2\$s/templates?consume".format(
                    if (!showAll || !hasGlobalTemplateAccess()) currentCompanyId() else "examplecorp",
                    homeSection.campaignId
                ),
                "=true&limit=$pageLimit&first=0"
            )
        }

        // The request runs on the network dispatcher. A status of 300 or above only logs, and the
        // cache and shown items stay as they were.
        fragment.lifecycleScope.launchSafely(networkDispatcher, block = {
            val result = repository.request(templatesApi.first, baseUrl = templatesApi.second)
            if (result.status >= 300) {
                logError(Exception("Error getting templates for $dataKey: ${result.status} ${result.data}"))
                return@launchSafely
            }
            val jaTemplates = result.data as JSONArray? ?: JSONArray()
            RestrictedTemplate.prepareJson(jaTemplates)
            val templates = parseJson(jaTemplates.toString(), BrandingTemplateListTypeToken(), "")
            val items: List<TemplateListEntry> = templates?.filter { template ->
                if (template.isRemoved) {
                    false
                } else if (template.pages.isNotEmpty()) {
                    true
                } else {
                    logWarning(Exception("Template ${template.title} (${template.id}) has no pages"))
                    false
                }
            } ?: ArrayList()
            Cache.sectionTemplates[dataKey] = items
            if (actions.saveTemplatesApi(dataKey, templatesApi) == null) {
                setLastUpdate(dataKey)
            }
            // Only show the result if the section still shows the same data
            if (dataKey == this@TemplateSection.dataKey) {
                withContext(uiDispatcher) {
                    setFilteredTemplates(items)
                }
            }
        })
    }

    override fun onRecyclerResume() {
        super<FragmentNestedRecycler>.onRecyclerResume()
        // Restarts preview playback after the base class has resumed the list.
        resumeAutoPlayback()
    }

    /**
     * A locked category turns every cell into the locked layout; no other type is returned here.
     */
    override fun getItemViewType(position: Int): Int = if (isLocked) 3 else 0

    fun createSectionViewHolder(viewType: Int, v: View): RecyclerViewHolder<TemplateListEntry> =
        TemplatePreviewViewHolder(v, viewType)

    override fun onItemClick(position: Int, v: View) {
        val item = items[position]
        // Placeholder cells ignore taps.
        if ((item as? Template)?.isPlaceholder == true) return
        val section = sectionName
        logInfo("PickTemplate: Tapped template in $section from flow: $pickTemplateFlow")
        Analytics.track("Template click", mapOf("section" to section))
        // Options are offered only in the CREATE flow, for restricted templates, when the whole
        // library is unlocked or the item is auto-create and automation is available.
        actions.select(
            v,
            position,
            item as Template,
            showOptions = pickTemplateFlow == PickTemplateFlow.CREATE && item is RestrictedTemplate &&
                    (canUseAnyTemplate() || item.isAutoCreate && autoCreateAvailable())
        )
    }

    /**
     * Example: company 42, no selected format and home key "CUSTOM_FORMATS" give "<templates
     * screen key>_42_CUSTOM_FORMATS_ALL_FORMATS".
     */
    fun buildDataKey(selectedFormat: LayoutFormat?): String =
        Screen.TEMPLATES.key + '_' + (if (showAll && hasGlobalTemplateAccess()) "examplecorp" else currentCompanyId()) + '_' +
                (selectedFormat?.key ?: "${homeSection.key}_ALL_FORMATS")

    /**
     * Keeps the templates whose format is selectable in their own group. If none pass, the
     * unfiltered data is shown instead; either way at most pageLimit items are kept. Example: 25
     * selectable templates on a phone show 20. Null data passes null to setItems.
     */
    fun setFilteredTemplates(data: Collection<TemplateListEntry>?) {
        val selectable = data?.filter { template ->
            val format = formatOf(template)
            format != null && isSelectableFormat(format, getFormatGroupFor(template))
        }
        setItems(selectable?.let { (if (it.isNotEmpty()) it else data)?.take(pageLimit) })
    }

    fun onEventMainThread(event: Event) {
        // Only the visibility event carrying this fragment's hash code redraws, and only after
        // layout, so cells size with a real height. Every other event goes to the actions
        // delegate.
        if (event.command == "cmdHomeScreenNowVisible") {
            if (event.number == fragment.hashCode()) {
                recyclerView.onLaidOut(fragment) {
                    notifyDataSetChanged()
                }
            }
        } else {
            actions.onEventMainThread(event)
        }
    }

    override fun onRefresh() {
        refresh()
    }

    fun getFormatGroupFor(template: TemplateListEntry): FormatCategory? {
        // Only custom and printable categories look up each template's group through its format's
        // campaign; all others use the section's category.
        if (formats?.key != "CUSTOM_FORMATS" && formats?.key != "PRINTABLE_FORMATS") {
            return formats
        }
        return formatOf(template)?.findFormatByCampaign()
    }

    /**
     * Always null, so the actions' preview URI is null even when a view is given.
     */
    suspend fun exportPreview(view: View, position: Int, item: TemplateListEntry): Uri? = null

    override fun updateItem(position: Int) {
        super<FragmentNestedRecycler>.updateItem(position)
    }

    /**
     * Previews are stopped before removal so that no animation keeps running on a position that
     * shifts.
     */
    override fun remove(position: Int): TemplateListEntry? {
        stopAutoPlayback()
        return addOrRemove(position, null)
    }

    fun markLoaded() {
        loaded = true
    }

    /**
     * Type 2 gets the blank holder; every other type gets a preview holder that keeps its type,
     * where 3 means locked.
     */
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<TemplateListEntry> =
        if (viewType == 2) BlankTemplateViewHolder(v) else TemplatePreviewViewHolder(v, viewType)

    /**
     * Only restricted templates carry an animation URL; other entries yield null.
     */
    override fun getVideoUrl(item: TemplateListEntry): String? = normalizedUrl((item as? RestrictedTemplate)?.animationUrl)

    /**
     * isNewerVersion decides for this key, format and campaign, with the campaign omitted for
     * custom formats. A null answer falls back to whether the key's data has expired.
     */
    fun shouldRefreshData(dataKey: String): Boolean =
        actions.isNewerVersion(
            dataKey,
            false,
            selectedFormat,
            if (homeSection.key != "CUSTOM_FORMATS") homeSection.campaignId else null
        ) ?: isDataExpired(dataKey)

    /**
     * True only when nothing is shown, the list is visible and the cache holds a list for the
     * current key.
     */
    fun hasCachedTemplates(): Boolean =
        items.isEmpty() && recyclerView.isShown && Cache.sectionTemplates[dataKey] != null

    override fun setupRecycler(savedInstanceState: Bundle?) {
        super<FragmentNestedRecycler>.setupRecycler(savedInstanceState)
        // Added after the base setup, which runs once from init.
        recyclerView.addOnScrollListener(PreviewScrollListener(this))
    }

    /** A template without an animated preview shows its cover: a preview still running on it stops. */
    override fun onNotPlayable(item: TemplateListEntry) {
        // remove returns true only if the item was playing, so stopPlayback runs only then.
        if (pendingItems.remove(item))
            getViewHolder(item)?.stopPlayback(item)
    }

    /**
     * The shared template-picking logic, run for this section. A delegate rather than a supertype:
     * TemplateActions' getFragment()/getItems() have the JVM signatures of the list's own
     * fragment/items getters.
     */
    val actions: TemplateActions by lazy {
        object : TemplateActions {
            override fun getFragment(): ScreenFragment = this@TemplateSection.fragment
            /**
             * Returns a new list of only the Template entries, so changes to it do not touch the
             * section's items.
             */
            override fun getItems(): ArrayList<Template> = ArrayList(this@TemplateSection.items.filterIsInstance<Template>())
            override fun getDefaultParams(): JSONObject? = this@TemplateSection.restrictions
            override fun getFlow(): PickTemplateFlow = this@TemplateSection.pickTemplateFlow
            override fun getProject(): Project? = this@TemplateSection.project
            override fun isShowAll(): Boolean = this@TemplateSection.showAll
            override fun isRestricted(): Boolean = this@TemplateSection.isRestricted
            /**
             * Mapped to forcedFormat, not to defaultFormat.
             */
            override fun getDefaultFormat(): LayoutFormat? = this@TemplateSection.forcedFormat
            override fun getFormatOf(item: Template): LayoutFormat? = this@TemplateSection.formatOf(item)
            override fun isLocked(): Boolean = this@TemplateSection.isLocked
            override fun isInEditor(): Boolean = this@TemplateSection.pickTemplateFlow.isInEditor
            override fun opensInDorderioApp(): Boolean = usesDorderioTemplates()
            override fun getRestrictedTemplate(): RestrictedTemplate? = this@TemplateSection.restrictedTemplate
            override fun getExpensesRepository(): ExpensesRepository = this@TemplateSection.expensesRepository
            override fun getSourceName(): String = this@TemplateSection.sectionName
            /**
             * No view means no preview URI.
             */
            override suspend fun getPreviewUri(view: View?, position: Int, item: Template): Uri? =
                view?.let { this@TemplateSection.exportPreview(it, position, item) }
            override fun setPage(page: Int) {
                this@TemplateSection.recyclerView.scrollToPosition(page)
            }
            override fun notifyOwnedTemplatesChanged() = this@TemplateSection.notifyDataSetChanged()
        }
    }

    /**
     * The preview cell; a viewType of 3 marks the locked layout.
     */
    inner class TemplatePreviewViewHolder(
        v: View,
        val viewType: Int
    ) : AnimatedPreview.ViewHolder<TemplateListEntry>(this@TemplateSection, v) {

        val lockIcon: View = v.findViewById(R.id.ivLocked)
        val autoCreateIcon: View = v.findViewById(R.id.ivAutoCreate)

        /**
         * The first sizing happens at construction with the category's first format and no
         * position, so the zero-height check is skipped; bind sizes the cell again.
         */
        var cellSize: Size? = setRightCellSize(coverImage, format = formats?.formats?.firstOrNull())

        init {
            // Locked cells tint the lock background with the title color at alpha 51 of 255,
            // taking the title color resource when the theme attribute is missing.
            if (viewType == 3) {
                val context = lockIcon.context
                lockIcon.setBackgroundColor(
                    ColorHelper.withAlpha(colorFromAttr(context, Attrs.colorTitle, colorFromRes(Colors.title, context)), 51)
                )
            }
        }

        /**
         * When neither a format nor a stored image size exists, records the loaded drawable's
         * intrinsic size once. It then updates the position if the section still shows the same
         * key.
         */
        fun fixItemSize(format: LayoutFormat?, item: Template, dataKey: String, position: Int) {
            if (format == null && item.imageSize == null) {
                item.imageSize = Size(coverImage.drawable.intrinsicWidth, coverImage.drawable.intrinsicHeight)
                if (dataKey == recycler?.dataKey) {
                    recycler?.updateItem(position)
                }
            }
        }

        override fun bind(position: Int, item: TemplateListEntry) {
            super.bind(position, item)

            // A holder detached from its list binds nothing.
            val dataKey = recycler?.dataKey ?: return
            val format = (recycler as? TemplateSection)?.formatOf(item)
            val template = item as Template
            // Key plus position keeps transition names unique across sections and positions.
            coverImage.transitionName = "${dataKey}_$position"

            val restrictedItem = item as? RestrictedTemplate
            val locked = viewType == 3
            // The locked type is never unlocked. A real template (id not 0) without unlimited
            // access on a non-free or unknown format is unlocked only if owned. Example: id 5, no
            // paid access, free format gives true.
            val unlocked = if (locked) {
                false
            } else if (template.id != 0L && !hasUnlimitedAccess() && (format == null || !format.isFree)) {
                template.id in Cache.ownedTemplateIds
            } else {
                true
            }

            // Passing the position enables the deferred sizing when the list is not laid out yet.
            cellSize = setRightCellSize(coverImage, dataKey, position, format = format, size = item.size ?: item.previewSize)

            // Reset on each bind because failed loads switch a reused holder to CENTER_INSIDE.
            coverImage.scaleType = ImageView.ScaleType.FIT_CENTER
            val project = (recycler as? TemplateSection)?.project
            val isShowingPages = false

            // Applies the print product's thumbnail transform, then fits the request to the cell.
            // A missing cell size falls back to 100×100, with 32dp padding and 8dp spacing.
            val modification: Recycler<TemplateListEntry>.(RequestCreator) -> Unit = { creator ->
                (template as? RestrictedTemplate)?.printProduct?.transformRequest(creator, thumb = true)
                fitToCell(
                    creator,
                    cellSize ?: Size(100, 100),
                    this,
                    this.recyclerView,
                    dpToPx(32).toInt(),
                    dpToPx(8).toInt(),
                    isRtl(),
                    template.id != 0L
                )
            }
            // The same fit, restricted to Picasso's cache with no fade, so the first attempt never
            // hits the network.
            val cacheModification: Recycler<TemplateListEntry>.(RequestCreator) -> Unit = { creator ->
                modification(this, creator)
                creator.networkPolicy(NetworkPolicy.OFFLINE).noFade()
            }

            // Large tablet gives HUGE, tablet LARGE, a width of at least 420dp MEDIUM, and
            // anything else SMALL. Its minimum aspect ratio shapes the requested preview URL.
            val layoutSize = when {
                (recycler?.fragment as? ScreenFragment)?.isLargeTablet == true -> LayoutFormat.LayoutSize.HUGE
                (recycler?.fragment as? ScreenFragment)?.isTablet == true -> LayoutFormat.LayoutSize.LARGE
                displaySizeDp(appContext(), true, null).x >= 420 -> LayoutFormat.LayoutSize.MEDIUM
                else -> LayoutFormat.LayoutSize.SMALL
            }
            val minAspectRatioForMediumPreviews = layoutSize.minAspectRatio
            val url = template.previewUrl(format, project, minAspectRatio = minAspectRatioForMediumPreviews)

            // Try the cached image first, then the network, then a fallback host
            loadImage(url, coverImage, modification = cacheModification) { _, cached ->
                if (cached) {
                    fixItemSize(format, template, dataKey, position)
                } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                    loadImage(url, this@TemplatePreviewViewHolder.coverImage, modification = modification) { _, loaded ->
                        if (loaded) {
                            fixItemSize(format, template, dataKey, position)
                        } else if (currentPosition == position && dataKey == recycler?.dataKey &&
                            url != null && url.startsWith(ServerConfig.assetsHost())
                        ) {
                            val fallbackUrl = if (isShowingPages && restrictedItem != null) {
                                val pages = restrictedItem.pages
                                val skipped = this@TemplateSection.items.subList(0, position).count { it !is RestrictedTemplate }
                                pages[position - skipped].previewUrl(
                                    restrictedItem,
                                    format,
                                    project,
                                    true,
                                    minAspectRatioForMediumPreviews
                                )
                            } else {
                                // The same call with the third argument true builds the fallback
                                // URL.
                                template.previewUrl(format, project, true, minAspectRatioForMediumPreviews)
                            }
                            loadImage(
                                fallbackUrl,
                                this@TemplatePreviewViewHolder.coverImage,
                                modification = cacheModification
                            ) { _, cachedFallback ->
                                if (cachedFallback) {
                                    fixItemSize(format, template, dataKey, position)
                                } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                                    loadImage(
                                        fallbackUrl,
                                        this@TemplatePreviewViewHolder.coverImage,
                                        modification = modification
                                    ) { _, loadedFallback ->
                                        if (loadedFallback) {
                                            // Reported only when the fallback came from the
                                            // network, not from the cache.
                                            if (url != null && fallbackUrl != null && recycler?.hostActivity != null) {
                                                reportFallbackUsed(recycler?.hostActivity, url, fallbackUrl)
                                            }
                                            fixItemSize(format, template, dataKey, position)
                                        } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                                            // Every attempt failed, so the scale type changes
                                            // until the next bind resets it.
                                            this@TemplatePreviewViewHolder.coverImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                        }
                                    }
                                }
                            }
                        } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                            this@TemplatePreviewViewHolder.coverImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }
                    }
                }
            }

            // Restricted users see the lock exactly on the locked layout. Others see it on premium
            // templates without premium access that are not unlocked, or that are auto-create
            // while automation is available. Example: an owned premium template that is not
            // auto-create shows no lock.
            val showLock = if (isRestrictedUser()) {
                locked
            } else {
                template.isPremium && !hasPremiumAccess() &&
                        (!unlocked || restrictedItem != null && restrictedItem.isAutoCreate && autoCreateAvailable())
            }
            lockIcon.visibility = if (showLock) View.VISIBLE else View.GONE

            // Outside the CREATE flow with automation, the icon's visibility is left as the layout
            // or an earlier bind set it.
            if (this@TemplateSection.pickTemplateFlow == PickTemplateFlow.CREATE && autoCreateAvailable()) {
                autoCreateIcon.visibility =
                    if (restrictedItem != null && restrictedItem.isAutoCreate) View.VISIBLE else View.GONE
            }
        }
    }

    inner class BlankTemplateViewHolder(
        v: View
    ) : RecyclerViewHolder<TemplateListEntry>(this@TemplateSection, v) {

        val labelView: View = v.findViewById(R.id.tvLabel)
        val sizeView: TextView? = v.findViewById<View>(R.id.tvSize) as? TextView

        init {
            // Sized with no format, size or position, so the label wraps its content unless the
            // section has a project, whose first page then gives the aspect ratio.
            setRightCellSize(labelView)
        }

        override fun bind(position: Int, item: TemplateListEntry) {
            val section = recycler as? TemplateSection ?: return
            // Uses the same naming scheme as the preview cells so transitions match by key and
            // position.
            labelView.transitionName = "${section.dataKey}_$position"
            // The size label is optional in the layout; a missing format leaves the text null.
            sizeView?.text = section.formatOf(item)?.dimensionsText
        }
    }
}
