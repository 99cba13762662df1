package com.dorderio.app.fragments.create

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.template.TemplateSection
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.GetStartedAction
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ColorUtils2
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import kotlinx.coroutines.launch

/**
 * The overview of template sections: one row per format category (campaign) of the formats
 * repository, plus the other section kinds the subclass shows. [Home] is the HOME tab,
 * [AllTemplates] lists every category, or those of the collection it was opened for.
 */
abstract class TemplatesOverview : RecyclerScreenFragment<HomeSection>(), SearchableTemplates, MenuItem.OnActionExpandListener {

    val formatsRepository: FormatsRepository
        get() = Dorderio.formatsRepository

    val sizeRepository: SizeRepository
        get() = Dorderio.sizeRepository

    /** The sections shown, in list order. */
    val sections: List<HomeSection>
        get() = items

    /** The collection this screen was opened for ("argTemplatesCollection" holds its ordinal), else null. */
    val preselectedCollection: TemplateCollection?
        get() = arguments?.takeIf { it.containsKey("argTemplatesCollection") }
            ?.let { TemplateCollection.values().getOrNull(it.getInt("argTemplatesCollection")) }

    /** Opened to pick an automated collection. */
    val automatedFlow: Boolean
        get() = arguments?.getBoolean("argAutomatedCollection") == true

    /** Every template is listed, not only those available to the user. */
    val showAll: Boolean
        get() = arguments?.getBoolean("argShowAll") == true

    open val isCreateFlow: Boolean
        get() = arguments?.getBoolean("argCreateFlow") == true

    open val searchEnabled: Boolean
        get() = true

    open val isEditor: Boolean
        get() = arguments?.getBoolean("argIsEditor") == true

    /** Key the screen's saved state (scroll position, last search) is stored under. */
    open val screenKey: String
        get() = screen?.name?.lowercase() ?: ""

    open var showingHint = false

    /** Adapter position to scroll back to once the sections are loaded again. */
    open var scrollPosition: Int? = null

    /** The more-formats row of the search suggestions was tapped: every matching format is listed. */
    @set:JvmName("updateShowingMoreFormats")
    var showingMoreFormats = false

    override fun setShowingMoreFormats(showing: Boolean) {
        showingMoreFormats = showing
    }

    override val isAllFormatsShown: Boolean
        get() = showingMoreFormats

    override val screenFragment: ScreenFragment
        get() = this

    open fun fragment(): ScreenFragment = this

    override val contentView: View
        get() = super.contentView ?: requireView()

    abstract fun isSectionTypeVisible(type: HomeSectionType): Boolean

    open fun isSectionVisible(formatCategory: FormatCategory): Boolean =
        !formatCategory.isHidden && formatCategory.isVisible()

    // region Sections

    /**
     * One section per visible category for templates (and per automation-enabled category for the
     * automated kind); a single section for each other visible kind.
     */
    override fun loadItems(): List<HomeSection> {
        val categories = formatsRepository.readFormatsSections().filter { isSectionVisible(it) }

        return HomeSectionType.values().filter { isSectionTypeVisible(it) }.flatMap { type ->
            when (type) {
                HomeSectionType.TEMPLATES -> categories.map { sectionOf(type, it) }
                HomeSectionType.AUTOMATED -> categories.filter { it.isAutomationEnabled }.map { sectionOf(type, it) }
                else -> listOf(HomeSection(type))
            }
        }
    }

    private fun sectionOf(type: HomeSectionType, category: FormatCategory) =
        HomeSection(type, category.name, category.key, category.id.toLongOrNull()).apply { isLoading = true }

    override fun getItemViewType(position: Int): Int = items.getOrNull(position)?.type?.ordinal ?: 0

    override fun getItemLayoutId(viewType: Int): Int =
        if (viewType == HomeSectionType.APPS.ordinal) R.layout.item_home_apps else R.layout.item_home_section

    override fun createItemHolder(viewType: Int, v: View): ItemHolder =
        when (viewType) {
            HomeSectionType.APPS.ordinal -> AppsViewHolder(v)
            HomeSectionType.GET_STARTED.ordinal -> GetStartedViewHolder(v)
            else -> TemplateSectionViewHolder(v)
        }

    override fun onItemsLoaded() {
        super.onItemsLoaded()

        scrollPosition?.let {
            recyclerView.scrollToPosition(it)
            scrollPosition = null
        }
    }

    override fun onPause() {
        super.onPause()

        (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
            ?.takeIf { it != RecyclerView.NO_POSITION }
            ?.let { scrollPosition = it }
    }

    override fun remove(position: Int): HomeSection? =
        items.getOrNull(position)?.also {
            items.removeAt(position)
            notifyItemRemoved(position)
        }

    /** Search may open by itself on start (see [SearchableTemplates.onStart]). */
    override fun onStart() {
        super<RecyclerScreenFragment>.onStart()
        super<SearchableTemplates>.onStart()
    }

    override fun onResume() {
        super<RecyclerScreenFragment>.onResume()
        super<SearchableTemplates>.onResume()
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super<RecyclerScreenFragment>.onSaveInstanceState(outState)
        super<SearchableTemplates>.onSaveInstanceState(outState)
    }

    /** Brings the section at [position] into view. */
    @JvmName("scrollToPage")
    fun setPage(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    fun showEmptyState() {
        setItems(emptyList())
    }

    fun showCustomFormatError() {
        showErrorMessage(this)
    }

    // endregion

    // region Collections

    /** Opens the templates of [collection] on top of this screen. */
    fun openCollection(collection: TemplateCollection) {
        val activity = toolbarActivity ?: return
        val fragment = ColorUtils2.withArgs(Screen.ALL_TEMPLATES.create(), "argTemplatesCollection" to collection.ordinal)

        activity.showFragment(fragment, R.id.container, addToBackStack = true)
    }

    /** Screens opened from here stay within the same collection. */
    fun copyCollectionArg(fragment: ScreenFragment) {
        preselectedCollection?.let { ColorUtils2.withArgs(fragment, "argTemplatesCollection" to it.ordinal) }
    }

    // endregion

    // region Events

    open fun onEventMainThread(event: Event) {
        handleEvent(event)
        handleFormatSelected(event)
    }

    /** Sections are rebuilt once the formats have been fetched again. */
    fun handleEvent(event: Event) {
        if (event.command == "cmdFormatsUpdated")
            refresh()
    }

    /** A format picked for this screen opens its templates, in the same collection. */
    fun handleFormatSelected(event: Event) {
        if (event.command != "cmdFormatSelected" || event.value != hashCode()) return
        val format = event.payload as? LayoutFormat ?: return
        val activity = toolbarActivity ?: return

        val fragment = ColorUtils2.withArgs(Screen.TEMPLATES.create(),
            "argLayoutFormat" to format.toJson(),
            "argShowTitle" to true
        )
        copyCollectionArg(fragment)

        activity.showFragment(fragment, R.id.container, addToBackStack = true)
    }

    /** In import mode the FAB asks for a PDF to import. */
    fun updateImportMode() {
        (this as? PdfEditingEntryPoint)?.requestPdfImport()
    }

    /** Continues a file request that waited for the screen to come back. */
    fun onPdfEditingResume() {
        (this as? PdfEditingEntryPoint)?.resumeFileRequest()
    }

    open fun setShowFab(show: Boolean) {
        if (show)
            Event("cmdShowFab", projects.button.add.key).postDelayed(0L)
    }

    // endregion

    // region Search

    override fun isSearchable(): Boolean = searchEnabled

    override val isSearchVisible: Boolean
        get() = hostSearch()?.searchItem?.isActionViewExpanded == true

    override fun setSearchExpanded(expanded: Boolean, animate: Boolean) {
        val item = hostSearch()?.searchItem ?: return
        if (expanded) item.expandActionView() else item.collapseActionView()
    }

    override val currentQuery: String
        get() = searchQuery

    /** Formats and campaigns matching [query], after the screen's own options. */
    open fun getSearchItems(query: String): List<Any> =
        getSuggestionsList(query, formatsRepository.readFormatsSections(), mutableListOf(), false)

    override fun getSuggestions(query: String): List<Any>? = getSearchItems(query)

    override fun onMenuItemActionExpand(item: MenuItem): Boolean = super<SearchableTemplates>.onMenuItemActionExpand(item)

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean = super<SearchableTemplates>.onMenuItemActionCollapse(item)

    // endregion

    open fun findCachedView(key: Int): View? = view?.findViewById(key)

    /** A row of templates of one section, with its title and a see-all button. */
    inner class TemplateSectionViewHolder(v: View) : ItemHolder(v) {
        val titleView: TextView = v.findViewById(R.id.tvSectionTitle)!!
        private val rv: RecyclerView = v.findViewById(R.id.rv)!!
        private val seeAllButton: View = v.findViewById(R.id.bSeeAll)!!

        var section: TemplateSection? = null
            private set

        override fun bind(position: Int, item: HomeSection) {
            titleView.text = item.title
            seeAllButton.setOnClickListener { seeAllAction(this)(position) }

            val current = section
            if (current != null && current.homeSection == item) return

            section = TemplateSection(this@TemplatesOverview, rv, this, item, null, item.formatCategory.value)
        }
    }

    /** The get-started cards ([GetStartedAction]) the user may use, in the personal or business order; a tap runs the card's action. */
    inner class GetStartedViewHolder(v: View) : ItemHolder(v) {
        override fun bind(position: Int, item: HomeSection) {
            itemView.findViewById<TextView>(R.id.tvSectionTitle).setText(R.string.get_started)
            itemView.findViewById<View>(R.id.bSeeAll).visibility = View.GONE
            val business = currentCompany.id != 1L
            val actions = (if (business) GetStartedAction.ORDER_BUSINESS else GetStartedAction.ORDER_PERSONAL).filter { it.isDisplayed() }
            val rv = itemView.findViewById<RecyclerView>(R.id.rv)
            rv.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = actions.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_get_started, parent, false)) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val action = actions[position]
                    holder.itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(if (business) action.businessImageId else action.imageId)
                    action.setTitle(holder.itemView.findViewById(R.id.tvTitle), action.titleId)
                    holder.itemView.setOnClickListener { action.onClick(it.context) }
                }
            }
        }
    }

    /** The maker's other apps: each button opens its app, shown only where the flag says so. */
    inner class AppsViewHolder(v: View) : ItemHolder(v) {
        private val bGetPdfEditor: Button = v.findViewById(R.id.bGetPdfEditor)!!
        private val bGetCommunicatorAi: Button = v.findViewById(R.id.bGetCommunicatorAi)!!
        private val bGetBookCover: Button = v.findViewById(R.id.bGetBookCover)!!

        override fun bind(position: Int, item: HomeSection) {
            lifecycleScope.launch { setAppActions(bGetPdfEditor, bGetCommunicatorAi, bGetBookCover) }
        }

        fun setAppAction(button: Button, app: App, shown: Boolean) {
            button.visibility = if (shown) View.VISIBLE else View.GONE
            button.setOnClickListener { activity.openApp(app) }
        }
    }
}
