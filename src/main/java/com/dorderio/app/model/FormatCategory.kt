package com.dorderio.app.model

import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.microApp
import com.google.gson.annotations.SerializedName

/**
 * A campaign (category) of layout formats as the server lists it, and the base of [LayoutFormat].
 * Plain categories built in the app ("ALL", "PRINTABLE_FORMATS", "CUSTOM_FORMATS",
 * "COLLAGE_COLLECTION") carry their marker in [id] or [key].
 */
open class FormatCategory {

    /** Server id, kept as text so the app's own marker ids fit in the same field */
    @SerializedName("id")
    var id: String = ""
        set(value) {
            field = value
            // A category made here is given only its marker id (createCustomFormatsGroup's "CUSTOM_FORMATS"): it is its key too
            if (key == null && this !is LayoutFormat) key = value
        }

    @SerializedName("name")
    var name: String = ""

    @SerializedName("title")
    var title: String? = null
        set(value) {
            field = value
            // The server sends a format's name as both; a format made here (a custom one) is given only its title
            if (name.isEmpty()) name = value.orEmpty()
        }

    @SerializedName("key")
    var key: String? = null

    /** The kind of category the server lists ("stationery_items" ...); null when it names none. */
    @SerializedName("type")
    var type: String? = null

    /** Format code, e.g. "instagram_stories"; per-format preferences are keyed by it */
    @SerializedName("format")
    var format: String = ""

    @SerializedName("description")
    var description: String? = null

    /** Icon code the server gives the entry (a format's own icon wins over the one derived from its size) */
    @SerializedName("icon")
    var icon: String? = null

    @SerializedName("keywords")
    var keywords: List<String>? = null

    @SerializedName("formats")
    var formats: List<LayoutFormat> = ArrayList()

    @SerializedName("is_hidden")
    var isHidden: Boolean = false

    @SerializedName("is_pinned_last")
    var isPinnedLast: Boolean = false

    @SerializedName("is_automation_enabled")
    var isAutomationEnabled: Boolean = false

    /** Templates of this category are made by an automation */
    @SerializedName("is_automated")
    var isAutomated: Boolean = false

    @SerializedName("is_paid")
    var isPaid: Boolean = false

    /** A workspace section whose designs are passed on to its member workspaces (automation requests are kept per such section) */
    @SerializedName("is_propagating")
    var isPropagating: Boolean = false

    /** Owned by the user's company rather than listed for everyone */
    @SerializedName("is_company_owned")
    var isCompanyOwned: Boolean = false

    @SerializedName("is_printable")
    var isPrintable: Boolean = false

    @SerializedName("is_social")
    var isSocial: Boolean = false

    /** A collection of other categories' formats */
    @SerializedName("is_collection")
    var isCollection: Boolean = false

    @SerializedName("can_auto_create")
    var canAutoCreate: Boolean = false

    /** Offered among the featured formats when a search finds no match */
    @SerializedName("is_featured")
    var isFeatured: Boolean = false

    /** The search query that lists this entry's templates, null when it has no templates of its own */
    @SerializedName("templates_query")
    var templatesQuery: String? = null

    /** Filter applied to the template list of this entry */
    @SerializedName("templates_filter")
    var templatesFilter: String? = null

    /** Id of the category an entry belongs to (the "All" entry of a category carries the category's id) */
    @SerializedName("category_id")
    var categoryId: String? = null

    /** A sub-category whose formats are shown (locked) for a category without formats of its own */
    @SerializedName("locked_sub_category")
    var lockedSubCategory: FormatCategory? = null

    /** Templates are being made for this category; [progress] tells how far, in percent */
    @SerializedName("is_creating_content")
    var isCreatingContent: Boolean = false

    @SerializedName("progress")
    var progress: Int? = null

    @SerializedName("sample_url")
    var sampleUrl: String? = null

    /** The server marks a category whose cached formats should be fetched again */
    @SerializedName("is_outdated")
    var isOutdated: Boolean = false

    /** An automation run for this category is going on (from automation messages, not stored) */
    @Transient
    var isAutomationRunning: Boolean = false

    /** The running automation's progress in percent (from automation messages, not stored) */
    @Transient
    var automationProgress: Int? = null

    /**
     * The formats last listed for this category, not stored; an automation that adds designs to it
     * drops them (null) so they are listed again (PendingDesignWsPinger).
     */
    @Transient
    var cachedFormats: List<LayoutFormat>? = null

    /** The category's section shows its formats opened in a list (not stored) */
    @Transient
    private var expandedState: Boolean = false

    val isExpanded: Boolean get() = expandedState

    fun setExpanded(expanded: Boolean) {
        expandedState = expanded
    }

    /** The category itself or one of its formats is printable */
    val hasPrintables: Boolean
        get() = isPrintable || formats.any { it.isPrintable }

    /** The formats listed under this category */
    val items: List<LayoutFormat>
        get() = formats

    /** Outside a micro app every category counts; inside one, only those holding its formats */
    val isRelevantToApp: Boolean
        get() {
            val app = microApp ?: return true
            return app.formatIds.contains(format) || key in app.formatIds ||
                    formats.any { app.formatIds.contains(it.format) || it.containsAnyName(app.formatNames) }
        }

    open val hasTemplates: Boolean
        get() = formats.any { it.hasTemplates }

    open val isStandardSize: Boolean
        get() = false

    /** The preview collection of the active company stored under this category's name */
    open fun getGroup(): TemplateGroup? =
        (Cache.previewCollectionsByCompany[getActiveCompanyId()] as? Map<*, *>)?.get(name) as? TemplateGroup

    open fun getLocalizedName(): String? = title

    /** Without a format allow list (or on the Wattpad flavor) every category is accessible */
    open fun isAccessible(): Boolean =
        isWattpadFlavor || AppInfo.allowedFormats?.let { allowed -> format in allowed || formats.any { it.format in allowed } } != false

    /** Shown but not open to the user: the category is outside the allowed formats */
    val isLocked: Boolean
        get() = !isAccessible()

    open fun isVisible(): Boolean = isAccessible() || formats.any { it.isVisible() }

    /** [isVisible] as a property. */
    val visible: Boolean get() = isVisible()

    open fun isEnabled(): Boolean = formats.isEmpty() || formats.any { it.isEnabled() }

    open fun setEnabled(enabled: Boolean) {
        formats.forEach { it.setEnabled(enabled) }
    }

    open fun isSelectable(): Boolean = isEnabled()

    /** Switched on by the user and shown under [category] (a hidden category shows none of its formats). */
    open fun isEnabledFor(category: FormatCategory): Boolean = isEnabled() && !category.isHidden

    open fun isSelected(): Boolean = formats.isNotEmpty() && formats.all { it.isSelected() }

    open fun isPixels(): Boolean = formats.isNotEmpty() && formats.all { it.isPixels() }

    override fun toString(): String = name.ifEmpty { key ?: id }
}
