/*
 * Shows the layout formats of one category as a row of tabs, each tab hosting a templates page,
 * either standalone or nested inside an outer pager of Formats screens. onCreate reads the
 * arguments. updateFormats resolves the category from the item argument (a repository section, or
 * a built printables or custom-formats category) and filters it into formatList. fillPager and
 * filterPager turn formatList into the formats list and the pager pages. insertPage and
 * customizeTab then read formats by page position to set each page's arguments and style each tab
 * off the main thread. The suspend refreshFormats refetches formats from the repository and
 * rebuilds them, and onEventMainThread reruns updateFormats and the refresh when automation or
 * custom-format events arrive.
 */
package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.model.updateProject
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toolbarActivity
import com.dorderio.app.utilities.getProjectFromBundle
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.util.forEach
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.fragments.create.CategoryRestrictions
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.applyColor
import com.dorderio.app.utilities.customFormatsCategory
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getActiveCompanyIdLong
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isAutomationEnabledForAndroid as hasAutomationAccess
import com.dorderio.app.fragments.create.hasRestrictedCategories
import com.dorderio.app.utilities.isAllAppsMode
import com.dorderio.app.utilities.isAutomationEnabledForAndroid
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.isLiteApp
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.printableFormats
import com.dorderio.app.utilities.project
import com.dorderio.app.utilities.promptUnlock
import com.dorderio.app.fragments.create.restrictsPrintableCategories
// The suspend Formats.refreshFormats of this file, which the member refreshFormats shadows inside the class
import com.dorderio.app.fragments.create.refreshFormats as refetchFormats
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showsLockedFormats
import com.dorderio.app.utilities.test.create
import com.dorderio.core.base.Pager
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.onApplyInsets
import com.dorderio.core.base.colorFrom
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.drawableFrom
import com.dorderio.core.base.getAccentForegroundColor
import com.dorderio.core.base.getContrastColor
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.base.putValue
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.string
import com.dorderio.core.base.textResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenWithSearch
import com.dorderio.core.util.Search
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.screenId
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.itemArgument
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.picasso
import com.dorderio.core.util.setRequesterId
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseKey
import com.dorderio.core.util.toast
import com.dorderio.core.util.uiThread
import com.dorderio.core.view.Button
import com.dorderio.core.view.LimitedViewPager
import com.google.android.material.tabs.TabLayout
import com.dorderio.core.util.withArgs
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reloads the project first when it needs it. If that reload fails, it hides the progress, shows
 * an error and returns without fetching formats. Otherwise it fetches the formats and rebuilds the
 * format list on the default dispatcher. After that it either marks the screen busy while the
 * fetch reports more to come, or notifies the visible fragments.
 */
suspend fun Formats.refreshFormats() {
    setMainProgressVisibility(View.VISIBLE)

    // A local copy lets the null check smart-cast; the property itself is then replaced with the
    // reloaded project.
    val project = project

    if (project?.needsReload() == true) {
        // A project without an encodedId is never fetched, so reloadedProject stays null and takes
        // the error path below.
        val reloadedProject = project.encodedId?.let { Dorderio.designRepository.api.fetchProject(it) }

        if (reloadedProject == null) {
            setMainProgressVisibility(View.GONE)
            showErrorMessage(R.string.we_could_not_process_your_request_at_this_time)
            return
        }

        // Both the fragment and its activity take the reloaded project, so later page arguments
        // (insertPage's argProject) carry the fresh copy.
        this.project = reloadedProject
        activity.updateProject(reloadedProject)
    }

    with(formatsRepository) {
        // In the Wattpad flavor, showing all formats fetches them for the fixed "dorderio" company
        // instead of the active company.
        val formats = fetchFormats(companyId = if (showAll && isWattpadFlavor) "dorderio" else getActiveCompanyId())
        setMainProgressVisibility(View.GONE)

        if (formats.success) {
            // Passes cleanRefresh = false, so an empty category only shows a toast in
            // updateFormats and cannot schedule yet another refreshFormats from inside this one.
            withContext(defaultDispatcher) { updateFormats(false) }

            if (toolbarActivity?.isResumed == true)
                // If the activity is gone, the function returns here, and neither setBusy nor
                // notifyVisibleFragments runs.
                TemplateAutomation.resumeDownloads(activity ?: return, silent = true)

            // While the fetch reports more formats to come, the screen stays busy and the visible
            // fragments are not notified yet.
            if (formats.hasMore)
                setBusy(true)
            else
                notifyVisibleFragments()
        } else {
            // Progress was already hidden above; a project reloaded earlier in this call is kept
            // even though the formats fetch failed.
            showFragmentToastRes(R.string.could_not_fetch_templates)
        }
    }
}

/**
 * Pager screen for one format category; formats and the pages added by filterPager stay
 * index-aligned, so formats[i] is the format behind page i.
 */
class Formats : BaseFormats(), Searchable, ScreenWithSearch {

    /**
     * Assigned in onAttach; reading it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var formatsRepository: FormatsRepository
    var designRepository: DesignRepository? = null
    /**
     * The category being shown. updateFormats and onRefreshed replace it; for printables and
     * custom formats it is a category object built locally in updateFormats.
     */
    var format: FormatCategory? = null
    /**
     * Parsed from argRestrictions in onCreate and forwarded to every page as a string in
     * insertPage.
     */
    var restrictions: JSONObject? = null
    var project: Project? = null
    /**
     * Forwarded unchanged to every page as argRestrictedTemplate.
     */
    var restrictedTemplate: String? = null
    /**
     * Key or numeric id of the tab to open first. filterPager may set it from an exact name match
     * of the query. insertPage clears it once the matching page is created.
     */
    var formatToOpen: String? = null
    /**
     * Changes which company and which sections are read, whether campaign filtering applies, and
     * is part of the last-tab preference key.
     */
    var showAll = false
    /**
     * Only a standalone screen (pager == null) with this set manages the toolbar title and
     * subtitle.
     */
    var showTitle = false
    /**
     * PRINTABLES drops digital formats and SOCIAL_MEDIA keeps only digital ones (updateFormats).
     * Its value is also part of the last-tab preference key and is passed to pages by ordinal.
     */
    var templatesCollection: TemplateCollection? = null

    /** The repository is the app's single instance, set before the screen is created. */
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // Set here, before onCreate and initScreen read the property.
        formatsRepository = com.dorderio.app.Dorderio.formatsRepository
    }

    override val screen = Screen.FORMATS
    override var searchQuery = ""
    override val isFilterable get() = true
    override val tabLayoutHeight: Int get() = -2
    /**
     * The automation layout is used only when automation is enabled, the screen is not nested in
     * an outer pager, and the category can auto-create.
     */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getFormatsLayoutRes")
    override val layoutRes get() =
        if (isAutomationEnabledForAndroid() && pager == null && format?.canAutoCreate == true)
            R.layout.fragment_formats_autocreate
        else
            R.layout.fragment_formats

    /**
     * Hides the tab indicator, and installs the unlock prompt for locked tabs when the category
     * has no usable formats. It also wires the auto-create button when the layout has one.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        tabLayout?.setSelectedTabIndicatorHeight(0)

        // Locked formats become Screen.BLANK pages (filterPager), so selecting one of those tabs
        // prompts an unlock instead of showing templates.
        if (formatList.isEmpty() && showsLockedFormats()) {
            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Skipped while a page switch is in progress, so a programmatic tab change
                    // does not prompt.
                    if (!pageSwitchInProgress && tab != null) {
                        val page = pages[tab.position]

                        if (page == Screen.BLANK && isResumed && isVisible && showsLockedFormats())
                            promptUnlock(activity, "Pick locked format", null)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
                override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            })
        }

        format?.let { category ->
            view?.findViewById<Button>(R.id.bAutomationAction)?.run {
                onApplyInsets(FormatsOnCreateViewInsets, this)

                // The event goes through the event bus to onEventMainThread; only a standalone
                // Formats whose category key matches event.text starts automation.
                setOnClickListener {
                    Event(command = "cmdStartTemplateAutomationActivity", text = category.key, flag = true).send()
                }

                text = string(R.string.auto_create_s, category.name)

                // The button stays hidden for categories that cannot auto-create, even on the
                // autocreate layout.
                visibility = if (category.canAutoCreate) View.VISIBLE else View.GONE
            }
        }
    }

    override fun initScreen(state: Bundle?) {
        super.initScreen(state)

        // When the repository already holds sections, the format list is rebuilt right away with
        // cleanRefresh = true. Otherwise fillPager loads them.
        if (formatsLoaded())
            updateFormats(true)
    }

    /**
     * In all-apps mode with showAll, any loaded section counts; otherwise only sections for the
     * current company count.
     */
    private fun formatsLoaded() = if (showAll && isAllAppsMode())
        formatsRepository.hasFormatSections
    else
        formatsRepository.hasFormatSectionsForCurrent()

    /**
     * Starts from an empty formats list. If nothing is loaded yet, it loads asynchronously and
     * refreshes the pager later. Otherwise it builds the pages right away from the current search
     * query.
     */
    override fun fillPager() {
        formats.clear()

        if (!formatsLoaded()) {
            // This branch returns before any pages are added; the pages come from refreshPager
            // once the background load completes.
            lifecycleScope.launchOnMain {
                withContext(defaultDispatcher) {
                    fillPagerUpdate()
                }

                if (format != null && (formatList.isNotEmpty() || showsLockedFormats()))
                    // loadFirst is true only when no pages exist yet.
                    refreshPager(true, pages.size == 0)
                else {
                    logWarning("No formats in format pager")

                    // The error dialog appears only when the user can see this screen and the app
                    // is not the lite app.
                    if (userVisible && !isLiteApp())
                        activity?.showContactErrorDialog("no_formats")
                }
            }
            return
        }

        val category = format

        // A category that is still creating content keeps its pager even when it has no formats
        // yet.
        if (category != null && (formatList.isNotEmpty() || showsLockedFormats() || category.isCreatingContent)) {
            filterPager(searchQuery)
            // When the search query produced no pages at all, the pages are built again without
            // the query.
            if (pages.size == 0) filterPager("")
        } else {
            logWarning("No formats in format pager")

            if (userVisible && !isLiteApp())
                activity?.showContactErrorDialog("no_formats")
        }
    }

    /**
     * Swaps in the repository's current copy of the same category (matched by key) before the base
     * refresh, so flags such as isCreatingContent and progress are up to date. If no section
     * matches, the old category stays.
     */
    override fun onRefreshed() {
        format?.let { category ->
            Dorderio.formatsRepository.readFormatsSections().firstOrNull { it.key == category.key }?.let { updatedCategory ->
                format = updatedCategory
            }
        }

        super.onRefreshed()
    }

    /**
     * With a locked second page the inner pager is pinned to its first page. Otherwise, when
     * nested, this screen's page is compared with the outer pager's currentPage: lower selects the
     * last tab, higher the first, equal leaves the selection.
     */
    override fun refreshPager(noOffscreenReload: Boolean, loadFirst: Boolean) {
        super.refreshPager(noOffscreenReload, loadFirst)

        if (pages.getOrNull(1) == Screen.BLANK) {
            (viewPager as? LimitedViewPager)?.run {
                // minPage = maxPage = 0 keeps the user from swiping onto locked BLANK pages.
                minPage = 0
                maxPage = 0
            }
        }
        else {
            val oldPage = page
            val currentPage = pager?.currentPage

            if (currentPage != null) {
                if (oldPage < currentPage)
                    selectPage(pages.lastIndex)
                else if (oldPage > currentPage)
                    selectPage(0)
            }
        }
    }

    /**
     * On becoming visible, saves the tab that was selected and resumes image loading for its
     * neighbours. It also moves the neighbouring Formats screens of the outer pager to their edge
     * tabs.
     */
    override fun onPageVisibilityChanged(isVisible: Boolean) {
        super.onPageVisibilityChanged(isVisible)

        if (isVisible) {
            val oldPage = selectedPage
            val newPage = page
            val maxPage = pages.lastIndex

            // Only after the screen has been shown before, so the first appearance does not
            // overwrite the remembered tab.
            if (wasShown) {
                formats.getOrNull(oldPage)?.let { selectedFormat ->
                    getUserPreferences().putValue("prefsKeyLastTabFor_$screen$showAll${templatesCollection ?: ""}", selectedFormat.key)
                }
                // Picasso requests are tagged with format keys; resuming the tags of the formats
                // on either side lets their thumbnails load.
                formats.getOrNull(oldPage + 1)?.let { nextCategory -> nextCategory.key?.let(picasso::resumeTag) }
                formats.getOrNull(oldPage - 1)?.let { previousCategory -> previousCategory.key?.let(picasso::resumeTag) }
            }

            // The next screen starts on its first tab and the previous one on its last tab, so
            // swiping across the boundary continues in order.
            pager?.run {
                (pageFragments[newPage + 1] as? Formats)?.let { next ->
                    next.selectPage(0)

                    // If the user had reached the last tab, the next screen's first format is the
                    // next thing shown, so its images are resumed.
                    if (oldPage == maxPage)
                        next.formats.getOrNull(0)?.let { nextCategory -> nextCategory.key?.let(picasso::resumeTag) }
                }

                (pageFragments[newPage - 1] as? Formats)?.let { previous ->
                    previous.selectPage(previous.pages.lastIndex)

                    if (oldPage == 0)
                        previous.formats.getOrNull(previous.pages.lastIndex)?.let { previousCategory -> previousCategory.key?.let(picasso::resumeTag) }
                }
            }
        }
    }

    /**
     * Tracks the tab switch, saves the new tab as the last one, and resumes images of the
     * neighbouring screen when the selection reaches an edge.
     */
    override fun onPageSelected(position: Int) {
        if (position < 0)
            return

        // Read before super.onPageSelected so the comparisons below use the selection as it was on
        // entry.
        val oldPage = selectedPage
        val format = formats.getOrNull(position)

        if (position != selectedPage) {
            val tab = format?.let {
                // Custom formats are tracked by size, for example width 1080, height 1920 and unit
                // px give "custom_1080x1920px". Other formats are tracked by key, and a position
                // without a format falls back to the page screen's name.
                if (it.isCustom) "custom_${it.width}x${it.height}${it.unit}" else it.key
            } ?: pages[position].name.toLowerCaseKey()

            Analytics.track("Switched format tab", mapOf("tab" to tab))
        }

        super.onPageSelected(position)

        // The tab is remembered only for a real change made while the user can see the screen.
        if (oldPage != position && format != null && userVisible)
            getUserPreferences().putValue("prefsKeyLastTabFor_$screen$showAll${templatesCollection ?: ""}", format.key)

        pager?.run {
            // Moving back to tab 0 makes the previous screen's last format the next one to show.
            // Moving forward to the last tab does the same for the next screen's first format.
            if (position < oldPage) {
                (pageFragments[currentPage - 1] as? Formats)?.let { previous ->
                    if (position == 0)
                        previous.formats.getOrNull(previous.pages.lastIndex)?.let { previousCategory -> previousCategory.key?.let(picasso::resumeTag) }
                }
            } else {
                (pageFragments[currentPage + 1] as? Formats)?.let { next ->
                    if (position == this@Formats.pages.lastIndex)
                        next.formats.getOrNull(0)?.let { nextCategory -> nextCategory.key?.let(picasso::resumeTag) }
                }
            }
        }
    }

    /**
     * Typing and clearing do not filter here; only a submitted query does (onQueryTextSubmit).
     */
    override fun onQueryChanged(query: String) {}

    override fun onSearchSuggestionSelected(suggestion: String?) {}

    override fun onAfterSearch() {}

    override fun onSearchCleared() {}

    override fun submitsEmptyQuery() = false

    override fun keepsSearchExpanded() = true

    /**
     * A chosen suggestion is submitted exactly like typed text.
     */
    override fun onSuggestionSubmit(suggestion: String): Boolean {
        onQueryTextSubmit(suggestion)
        return true
    }

    override fun getSearchSubmitType(extra: Any?) = Search.Submit.SUGGESTION

    /**
     * No suggestions are offered, so searchSuggestions always returns null.
     */
    override fun searchSuggestions(query: String): List<Any>? = null

    /**
     * When nested, the outer pager reloads. refreshFormats runs only when there is no outer pager,
     * since the reload call returns a non-null value otherwise.
     */
    override fun reloadPager() {
        pager?.reloadPager() ?: refreshFormats()
    }

    /**
     * Formats in page order: the optional "All" entry at 0, then the matching formats, then locked
     * formats. fillPager clears it, and filterPager appends to it in step with addPage.
     */
    val formats = ArrayList<LayoutFormat>()
    /**
     * Replaced as a whole by updateFormats and the custom-format event, which run on background
     * dispatchers as well as the main thread. Each replacement is wrapped in a
     * CopyOnWriteArrayList.
     */
    private var formatList: List<LayoutFormat> = emptyList()

    /**
     * CREATE unless onCreate finds argPickTemplateFlowType; passed to every page.
     */
    private var pickTemplateFlow = PickTemplateFlow.CREATE

    /**
     * Formats are fetched again and rebuilt off the main thread (the suspend extension refreshFormats),
     * and the pager is refreshed back on the main thread.
     */
    fun refreshFormats(): Job = lifecycleScope.launchOnMain {
        refetchFormats()
        refreshPager(true)
    }

    /**
     * Chooses the category by the item argument. A null argument leaves everything as it is.
     * PRINTABLE_FORMATS and CUSTOM_FORMATS build a category of their own, and any other value is
     * looked up by key in the repository sections. The result is stored in format and formatList.
     */
    fun updateFormats(cleanRefresh: Boolean) {
        // Captured before format is replaced, for the subtitle check at the end.
        val wasCreatingContent = format?.isCreatingContent == true
        val formatId = itemArgument()

        when (formatId) {
            null -> Unit

            "PRINTABLE_FORMATS" -> {
                // Only sections with printables are used when printable categories are restricted,
                // showAll is off and the user is not a company user (or has restricted
                // categories). showAll in all-apps mode uses all campaigns, and every other case
                // uses all sections.
                val allPrintablesFormats =
                    if (restrictsPrintableCategories() && !showAll &&
                        (!isCompanyUser() || hasRestrictedCategories())
                    )
                        formatsRepository.readFormatsSections().filter { it.hasPrintables }
                    else if (showAll && isAllAppsMode())
                        formatsRepository.getAllCampaigns()
                    else
                        formatsRepository.readFormatsSections()

                val sortedFormats = printableFormats(allPrintablesFormats, showAll)
                formatList = CopyOnWriteArrayList(sortedFormats)
                val formatsListAll = formatList.toMutableList()

                // A new category object on each call, holding its own mutable copy of formatList.
                format = FormatCategory().apply {
                    key = "PRINTABLE_FORMATS"
                    name = textResource(R.string.printables)
                    formats = formatsListAll
                }
            }

            "CUSTOM_FORMATS" -> {
                val customFormats = getCustomFormats(true)
                formatList = CopyOnWriteArrayList(customFormats)
                format = customFormatsCategory(formatList.toMutableList())
            }

            else -> {
                val formatsToFilter = if (showAll && isAllAppsMode())
                    formatsRepository.getAllCampaigns()
                else
                    formatsRepository.readFormatsSections()

                // If no section has this key, format and formatList keep their previous values.
                val temporaryFormat = formatsToFilter.firstOrNull { category ->
                    category.key == formatId
                }

                if (temporaryFormat != null) {
                    format = temporaryFormat

                    // An empty category that has no locked formats and is not creating content
                    // leaves formatList unchanged. The lite app refetches on a clean refresh; in
                    // every other case a toast appears. Both are deferred through runDelayed,
                    // since this method also runs on background dispatchers.
                    if (temporaryFormat.formats.isEmpty() && !showsLockedFormats() && !temporaryFormat.isCreatingContent) {
                        if (cleanRefresh && isLiteApp())
                            runDelayed(0L) { refreshFormats() }
                        else
                            runDelayed(0L) { toast(R.string.could_not_fetch_templates) }
                    } else {
                        // Outside showAll, a non-collection category keeps formats without a
                        // campaign and those whose campaignId equals the category id; a format
                        // from another campaign is dropped.
                        var filteredFormats = if (!showAll && !temporaryFormat.isCollection)
                            temporaryFormat.formats.asSequence().filter { it.campaign == null || it.campaignId == temporaryFormat.id }
                        else
                            temporaryFormat.formats.asSequence()

                        when (templatesCollection) {
                            TemplateCollection.PRINTABLES -> filteredFormats = filteredFormats.filterNot(FormatIsDigital)
                            TemplateCollection.SOCIAL_MEDIA -> filteredFormats = filteredFormats.filter(FormatIsDigital)
                            else -> Unit
                        }

                        formatList = CopyOnWriteArrayList(filteredFormats.toList())
                    }
                }
            }
        }

        // The subtitle is cleared only on the standalone screen that shows a title, and only when
        // creation was running before this update and has now stopped; on the main thread, as this
        // runs on background dispatchers too.
        if (wasCreatingContent && format?.isCreatingContent == false && showTitle && pager == null) {
            runDelayed(0L) { toolbarActivity?.setSubtitle(null) }
        }
    }

    override fun insertPage(index: Int, page: PagerScreen, pageFragment: ScreenFragment) {
        val thisFormat = formats[index]
        pageFragment.withArgs(
            "argLayoutFormat" to thisFormat.toJsonString(),
            "argPickTemplateFlowType" to pickTemplateFlow,
            "argShowAll" to showAll,
            // A query naming the category or one of its formats opened them (Create, filterPager): no search of their templates
            "search_query" to if (format?.let(CategoriesOrFormatsFullyMatchingQuery(searchQuery)) == true) "" else searchQuery
        )

        if (format?.key == "PRINTABLE_FORMATS")
            pageFragment.ensureArguments().putBoolean("argInsidePrintablesCampaign", true)

        templatesCollection?.let {
            pageFragment.ensureArguments().putInt("argTemplatesCollection", it.ordinal)
        }

        restrictedTemplate?.let {
            pageFragment.ensureArguments().putString("argRestrictedTemplate", it)
        }

        restrictions?.let {
            pageFragment.ensureArguments().putString("argRestrictions", it.toString())
        }

        if (project != null) {
            pageFragment.ensureArguments().putString("argProject", project!!.toJson())
            pageFragment.setRequesterId(screenId)
            pageFragment.ensureArguments().putInt("argEditorCurrentPage", ensureArguments().getInt("argEditorCurrentPage"))
        }

        formatToOpen?.let { idOrName ->
            if (thisFormat.key == idOrName || thisFormat.id.toString() == idOrName) {
                if (arguments?.containsKey("argTemplateId") == true) {
                    pageFragment.ensureArguments().putLong("argTemplateId", requireArguments().getLong("argTemplateId"))

                    requireArguments().remove("argTemplateId")
                }

                formatToOpen = null
            }
        }
    }

    /**
     * Builds the tabs for formats matching the query and picks the initial tab. It falls back to
     * featured or visible formats when nothing matches. Locked formats become BLANK pages, and an
     * "All" tab may be put in front.
     */
    fun filterPager(query: String) {
        val idOrName = formatToOpen

        var formatId: Long? = null

        // A numeric formatToOpen is matched by id; anything else stays a key, with formatId left
        // null.
        try {
            if (idOrName != null)
                formatId = idOrName.toLong()
        } catch (e: NumberFormatException) {
            // it's a key, not an id
        }

        val lastCreateTabId = getUserPreferences().getString("prefsKeyLastTabFor_${Screen.CREATE}$showAll${templatesCollection ?: ""}", null)
        // The screen's own remembered tab is used only when the Create screen's last tab is this
        // very category.
        val selectedTabId = if (lastCreateTabId == format?.key)
            getUserPreferences().getString("prefsKeyLastTabFor_$screen$showAll${templatesCollection ?: ""}", null)
        else
            null

        // A query equal to the category name (ignoring case) keeps every format. Otherwise each
        // space-separated word must appear in the name, so "post story" matches "Story Post". An
        // empty query splits into one empty word, which keeps every format with a non-null name.
        var filteredFormats: List<LayoutFormat> = if (format?.name.equals(query, true))
            formatList
        else
            formatList.asSequence().filter { format ->
                query.split(' ').all { word -> format.name?.contains(word, true) == true }
            }.toList()

        if (filteredFormats.isEmpty()) {
            // Categories listed in MicroApp.CERT.formatIds fall back to all visible formats rather
            // than featured ones.
            filteredFormats = if (format != null && MicroApp.CERT.formatIds.contains(format!!.key)) {
                formatList.filter { it.isVisible() }
            } else {
                val formatsListFiltered = formatList.filter { it.isFeatured }

                // without any non-pixel featured format, fall back to all visible formats
                if (!isLiteApp() && formatsListFiltered.none { it.unit != "px" })
                    formatList.filter { it.isVisible() }
                else
                    formatsListFiltered
            }
        }

        if (query.isNotEmpty() && formatToOpen == null)
            // A format named exactly like the query becomes the one to open.
            formatToOpen = filteredFormats.firstOrNull { it.name.equals(query, true) }?.key

        if (formatToOpen != null &&
            !filteredFormats.any {
                (formatId != null && it.id == formatId.toString()) || (formatId == null && it.key == formatToOpen)
            }
        )
            // When the format to open was filtered out, all formats are shown so it can still be
            // selected.
            filteredFormats = formatList

        var selectionMade = false

        for (format in filteredFormats) {
            // initialPage is formats.size before the append, which is the index this tab gets. A
            // remembered tab counts only when there is no format to open and the screen has no
            // selection yet and was never shown.
            if (if (formatId != null) format.id == formatId.toString() else format.key == formatToOpen) {
                arguments?.remove("argFormatToOpen")

                initialPage = formats.size
                selectionMade = true
            } else if (formatToOpen == null && format.key == selectedTabId && !hasSelectedPage && !wasShown) {
                initialPage = formats.size
                selectionMade = true
            }

            formats += format

            // Inside the loop, format is the format being added, while this.format is the
            // category.
            val screen = when {
                // In restricted mode (not the lite app, no showAll), a category other than
                // COLLAGE_COLLECTION that is missing from the allowed keys always gets grid pages.
                !isLiteApp() && !showAll && hasRestrictedCategories() &&
                    this.format?.key != "COLLAGE_COLLECTION" &&
                    CategoryRestrictions.allowedCategoryKeys()?.contains(this.format?.key) == false -> Screen.GRID_TEMPLATES

                // The lite app, and any format with an id other than "0" and a templates query,
                // get the TEMPLATES screen.
                isLiteApp() || (format.id != "0" && format.templatesQuery != null) -> Screen.TEMPLATES

                else -> Screen.GRID_TEMPLATES
            }

            addPage(
                screen = screen,
                tabTitle = format.name,
                tabLayoutRes = if (this.format?.key == "PRINTABLE_FORMATS") R.layout.tab_format_with_campaign else R.layout.tab_format,
                tabCallback = create.formats.button.key(if (this.format?.key == "CUSTOM_FORMATS") "${format.width}x${format.height}${format.unit}" else format.key)
            )
        }

        // Locked formats are only offered when the category has no usable formats.
        val localSubCategory = if (formatList.isEmpty()) format?.lockedSubCategory else null

        localSubCategory?.formats?.let { lockedFormats ->
            formats.addAll(lockedFormats)

            for (lockedFormat in lockedFormats)
                addPage(
                    screen = Screen.BLANK,
                    tabTitle = lockedFormat.name,
                    tabLayoutRes = R.layout.tab_format,
                    tabCallback = create.formats.button.key(lockedFormat.key)
                )
        }

        // An "All" tab needs no query and either a locked subcategory or at least two tabs.
        if (query.isNotEmpty() || (localSubCategory == null && formats.size <= 1))
            return // No 'All' if no more specific category available or if searching

        if (!(showAll || !hasRestrictedCategories() || CategoryRestrictions.allowedCategoryKeys()?.contains(format?.key) == true))
            return // No 'All' when only category templates allowed but this category is excluded

        if (format?.key == "PRINTABLE_FORMATS" ||
            format?.key == "CUSTOM_FORMATS"
        )
            return // No 'All' for printables or custom formats

        // The "All" entry reuses the category id; its categoryId is copied from that id. It takes
        // the locked subcategory's templatesFilter when there is one.
        format?.let { category ->
            LayoutFormat().run {
                id = category.id
                key = "${category.key}_ALL_FORMATS"
                name = textResource(R.string.all)
                categoryId = id
                templatesFilter = localSubCategory?.templatesFilter

                this@Formats.formats.add(0, this)

                // Putting "All" at index 0 shifts every chosen tab right, so a remembered tab at
                // index 2 becomes 3.
                if (selectionMade)
                    initialPage++

                addPage(
                    screen = Screen.TEMPLATES,
                    tabTitle = name,
                    tabLayoutRes = R.layout.tab_format,
                    tabCallback = create.formats.button.key(key),
                    position = 0
                )
            }
        }
    }

    /**
     * Computes colours and texts in the background, then applies them to the tab views on the UI
     * thread. The format is found at formats[position].
     */
    override fun customizeTab(position: Int, view: View, tabView: View, callback: (pager: Pager, view: View) -> Unit) {
        doAsync(scope = lifecycleScope) {
            val thisFormat = formats[position]
            val (backgroundRes, title, iconDescription, iconText) = thisFormat.tabStyle
            val defaultTitle = thisFormat.defaultTabTitle
            val color = tabView.context?.getCustomColorAdjusted()
            val background = view.findViewById<View>(R.id.rlBackground)
            val icon = view.findViewById<ImageView>(R.id.ivIcon)
            val name = view.findViewById<TextView>(R.id.tvName)
            val campaignName = view.findViewById<View>(R.id.tvCampaign) as? TextView
            val plusSign = view.findViewById<TextView>(android.R.id.text1)

            // In tabs with a campaign label, custom formats show the custom label and other
            // formats their campaign's name.
            val campaignNameText = when {
                campaignName != null && thisFormat.isCustom -> textResource(R.string.custom)
                campaignName != null -> thisFormat.findFormatByCampaign()?.name
                else -> null
            }

            // The campaign name replaces the title only when the title is the default size text.
            val titleAdjusted = if (
                campaignNameText != null && !thisFormat.isCustom && title == defaultTitle
            )
                campaignNameText
            else
                title

            // If weakRef no longer holds its object, the adjusted title is not recorded in
            // tabTitles.
            weakRef.get()?.run {
                tabTitles[position] = titleAdjusted
            }

            setTooltip(tabView, iconDescription)

            // A StateListDrawable uses the first state that matches, so the selected layer has to
            // be added before the empty catch-all. The selected tab gets a 1dp stroke in the
            // custom colour, and unselected tabs are gray0 (light gray without a context).
            val bgList = if (color != null)
                StateListDrawable().apply {
                    val backgroundLayer = tabView.context?.let {
                        drawableFrom(R.drawable.tab_format_background_selected, it)
                    } as? GradientDrawable

                    // mutate() keeps the stroke change from affecting other users of the same
                    // drawable resource.
                    backgroundLayer?.mutate()
                    backgroundLayer?.setStroke(dpToPx(1).toInt(), color)

                    addState(intArrayOf(android.R.attr.state_selected), backgroundLayer)

                    addState(
                        intArrayOf(),
                        ColorDrawable(tabView.context?.let { colorFrom(R.color.gray0, it) } ?: Color.LTGRAY)
                    )
                }
            else
                null

            // Selected text uses the contrast colour and unselected text white, in the order of
            // selectedStates.
            val textList = tabView.context?.getContrastColor()?.let {
                ColorStateList(selectedStates, intArrayOf(it.toInt(), Color.WHITE))
            }

            val iconBgList = if (color != null)
                StateListDrawable().apply {
                    val backgroundLayer = tabView.context?.let {
                        drawableFrom(R.drawable.solid_circle, it)
                    } as? GradientDrawable

                    backgroundLayer?.applyColor(color, 0, tabView.context, true)

                    addState(intArrayOf(android.R.attr.state_selected), backgroundLayer)

                    addState(intArrayOf(), tabView.context?.let { drawableFrom(R.drawable.circle_inactive, it) })
                }
            else
                null

            // Icon tints are made only for formats that have an icon background resource.
            val iconList = if (backgroundRes != 0)
                tabView.context?.getContrastColor()?.let {
                    ColorStateList(selectedStates, intArrayOf(it.toInt(), tabView.context?.getAccentForegroundColor() ?: Color.WHITE))
                }
            else
                null

            uiThread {
                applyCustomizedTab(
                    bgList, background, textList, plusSign, campaignName, thisFormat, iconBgList, icon, backgroundRes,
                    iconList, iconText, name, campaignNameText, titleAdjusted, callback, view
                )
            }
        }
    }

    override fun hasTabs() = true

    /**
     * One page is kept on each side of the current tab.
     */
    override fun getOffscreenPageLimit(): Int {
        return 1
    }

    /**
     * A standalone screen sets its title and a subtitle that shows setup, creation progress or
     * nothing. It refetches on every resume while the category is creating content.
     */
    override fun onResume() {
        super.onResume()

        if (pager == null) {
            if (showTitle) format?.let { category ->
                activity?.setTitle(category.name)

                toolbarActivity?.setSubtitle(
                    when {
                        // A company still in setup shows "getting ready" ahead of any creation
                        // progress.
                        getActiveCompany()?.inSetup == true -> textResource(R.string.getting_ready)
                        !category.isCreatingContent -> null
                        else -> category.progress?.let { string(R.string.creating_d_percent, it) }
                            ?: textResource(R.string.creating_new_content)
                    }
                )
            }
            else if (templatesCollection == null)
                activity?.setTitle(R.string.select_a_template)

            if (format?.isCreatingContent == true)
                refreshFormats()
        }
    }

    /**
     * Clears the subtitle this screen set, before the base pause.
     */
    override fun onPause() {
        if (showTitle && pager == null)
            toolbarActivity?.setSubtitle("")

        super.onPause()
    }

    /**
     * Handles bus events. Each branch applies only to screens whose category, company or nesting
     * matches the event.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> if (event.flag != true && format?.key == "CUSTOM_FORMATS") {
                if (toolbarActivity?.isResumed == true) {
                    lifecycleScope.launchOnMain {
                        val customFormats = withContext(ioDispatcher) { getCustomFormats(true) }
                        formatList = CopyOnWriteArrayList(customFormats)
                        format?.formats = customFormats
                        refreshPager(true)
                    }
                }
            }

            "cmdStartTemplateAutomationActivity" -> if (event.flag == true && pager == null && format?.key == event.text) {
                format?.takeIf { it.canAutoCreate }?.also { category ->
                    if (!showAll && category.isCollection && !hasAutomationAccess()) {
                        activity.openUpgrade("Automate collection")
                    } else if (showAll && (!category.isCollection || isAllAppsMode())) {
                        if (showAll)
                            activity?.let { startActivity(Intent(it, MoreAppsActivity::class.java)) }
                    } else {
                        activity?.let {
                            startActivity(
                                Intent(it, TemplateAutomationActivity::class.java).putExtras(
                                    bundleOf("argCampaignId" to category.id, "text" to category.name)
                                )
                            )
                        }
                    }
                }
            }

            "cmdNotifyFormatsChanged" -> {
                // An event with an id only concerns the category with that id, and a flagged one
                // is ignored by nested screens. An event without an id is only for standalone
                // screens.
                if (event.id != null) {
                    if (event.id?.toString() != format?.id || (event.flag == true && pager != null))
                        return
                } else if (pager != null)
                    return

                // Rebuilds on IO, refreshes the pages, then starts a full refetch through
                // refreshFormats.
                lifecycleScope.launchOnMain {
                    withContext(ioDispatcher) {
                        updateFormats(false)
                    }
                    refreshPager(true)

                    // The completion snackbar only appears for flagged events on a standalone
                    // screen.
                    if (event.flag == true && pager == null) {
                        showSnackbarRes(
                            R.string.all_materials_have_been_created,
                            -2,
                            colorOf(R.color.green),
                            R.string.got_it
                        )
                    }

                    lifecycleScope.launch { refreshFormats() }
                }
            }

            "cmdAutomationSuccess" -> {
                (event.data as? AutomationMessage)?.takeIf { it.companyId != null }?.takeIf { automationMessage ->
                    if (automationMessage.campaignId != null)
                        // A message with a campaign id must match this category. One without a
                        // campaign id applies only to a titled screen that currently shows a
                        // subtitle.
                        automationMessage.campaignId?.toString() == format?.id
                    else
                        showTitle && toolbarActivity?.toolbar?.subtitle != null
                }?.let { automationMessage ->
                    format?.let { category ->
                        if (automationMessage.campaignId != null) category.isCreatingContent = false
                        if (showTitle) toolbarActivity?.setSubtitle(null)
                        if (event.flag == false && pager == null)
                            refreshFormats()
                    }
                }
            }

            "cmdAutomationProgress" -> (event.data as? AutomationMessage)?.takeIf {
                // Progress counts only for the active company's current campaign, and only while
                // the category is still creating.
                it.companyId == getActiveCompanyIdLong()
            }?.takeIf { automationMessage ->
                automationMessage.campaignId?.toString() == format?.id
            }?.let {
                format?.takeIf { category ->
                    category.isCreatingContent
                }?.let { category ->
                    val progress = event.number
                    category.progress = progress
                    if (showTitle) toolbarActivity?.setSubtitle(string(R.string.creating_d_percent, progress))
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the search state, which onCreate restores through restoreSearchState.
        saveSearchState(outState)
    }

    override fun onQueryTextChange(newText: String) = false

    override fun onQueryTextSubmit(query: String): Boolean {
        submitSearch(this, query, true)
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only request code 1122 with RESULT_OK is forwarded to every page; other results are
            // ignored and super is not called.
            1122 -> if (resultCode == Activity.RESULT_OK) {
                pageFragments.forEach { _, pageFragment -> pageFragment.onActivityResult(requestCode, resultCode, data) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the screen's arguments. A malformed argRestrictions makes JSONObject throw, and an
        // out-of-range templates collection ordinal throws too.
        ensureArguments().run {
            (getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
                pickTemplateFlow = it
            }
            restrictedTemplate = getString("argRestrictedTemplate")

            if (containsKey("argRestrictions"))
                restrictions = JSONObject(getString("argRestrictions")!!)

            project = getProjectFromBundle()
            formatToOpen = getString("argFormatToOpen")
            showAll = getBoolean("argShowAll")
            showTitle = getBoolean("argShowTitle")

            if (containsKey("argTemplatesCollection"))
                // Read by ordinal, matching the ordinal insertPage hands to each page.
                templatesCollection = TemplateCollection.values()[getInt("argTemplatesCollection")]

            restoreSearchState(this, savedInstanceState)
        }

        // Only on first creation, not when restored from saved state.
        if (savedInstanceState == null) {
            lifecycleScope.launch(ioDispatcher) {
                CustomFormats()
            }
        }
    }

    companion object {
        /**
         * Selected first, then the empty default, matching the two colours passed to each
         * ColorStateList.
         */
        private val selectedStates = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
    }
}

/**
 * How a format's tab shows it (its display info): the brand icon (0 for none), the short title, the
 * full title for the tooltip and the paper-cut initial drawn in the icon circle.
 */
private val LayoutFormat.tabStyle get() = getDisplayInfo()

/** The title a format's tab falls back to when the format has no name of its own: its size. */
private val LayoutFormat.defaultTabTitle: String get() = dimensionsText
