/*
 * Shows a project's pages as a grid beside an enlarged view of the current page, with buttons to
 * add, delete, duplicate, resize, change the template and open the animation in the editor.
 * onCreate reads the project, restrictedTemplate and the start page from the saved state or the
 * arguments. onCreateView then wires insets and buttons, and either sets up drag and drop or first
 * reloads data through RefreshFromNetwork. setItems feeds the list and re-selects currentPage, and
 * selectPage redraws the large preview, the buttons and the affected rows. Delete, duplicate and
 * reorder call the server directly, then update project.pages, the list and the cached project;
 * the other actions pass the project as JSON to another activity and handle its result in
 * onActivityResult.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.GestureDetector
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Page
import com.dorderio.app.model.PageTypeToken
import com.dorderio.app.model.Project
import com.dorderio.app.model.DesignRepository as ProjectStore
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.Template
import com.dorderio.app.model.updateCachedProject
import com.dorderio.app.network.ApiClient
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RoundedTransformation
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.getProject
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.isPermitted
import com.dorderio.app.utilities.isPrintEnabled as isPrintUser
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.toJsonString
import com.dorderio.app.utilities.render
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.pageOrder
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.dp
import com.dorderio.core.base.onApplyInsets
import com.dorderio.core.base.plusLeadingZeroIfNeeded
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.isRtl
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alertCompatForFragment
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getObject
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.launchOn
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.putObject
import com.dorderio.core.util.requireArgs
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.shouldShowcase
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.toasterAbove
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import kotlinx.android.synthetic.main.fragment_page_order.*
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.core.util.ScrollEffects
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

open class PageOrder : Hilt_PageOrder() {
    companion object

    /**
     * Set by moveToPageInEditor when the hosting activity is not a ContainerActivity; while true,
     * selectPage and onResume leave the action buttons as they are.
     */
    var isInEditor = false

    lateinit var apiClient: ApiClient
    lateinit var formatsRepository: FormatsRepository
    lateinit var sizeRepository: SizeRepository
    lateinit var projectStore: ProjectStore

    /**
     * Set in onCreate from the arguments, or an empty Project when they hold none, so it is ready
     * before onCreateView reads it. It is replaced whenever updateProject fetches a copy or a
     * cmdUpdateProjectInPageOrder event announces one.
     */
    lateinit var project: Project

    val configRepository get() = Dorderio.configRepository
    val designRepository get() = projectStore
    val repository get() = Dorderio.repository

    /** The screen's activity while it is usable: null once it is finishing or destroyed. */
    val validActivity get() = activity?.takeUnless { it.isFinishing || it.isDestroyed }

    override val screen: Screen = Screen.PAGE_ORDER
    /**
     * Limits the page actions for template-linked projects by its unlock state and page count.
     * When it is null, the page-count comparisons in updateButtons fall back to Int.MAX_VALUE.
     */
    var restrictedTemplate: Template? = null
    /**
     * The list highlights currentPage, mapped from a data index to an adapter position.
     */
    override val selectedPosition: Int get() = toAdapterPosition(currentPage)
    override val screenOverride: Screen get() = screen

    /**
     * Zero-based index into project.pages of the page shown large. The editor extras are
     * one-based, which is why onCreate subtracts 1 and the intents add 1.
     */
    var currentPage = 0
    /**
     * Set in setupDragAndDrop; the next ViewHolder created clears it and shows the tip once laid
     * out, so each setting shows the tip on at most one row.
     */
    var showPageOrderTip = false

    override val isFullWidth get() = true

    /**
     * Gives one column per 100 pixels of screen width, halved in landscape where the list shares
     * the screen. For example, 1080 px in portrait gives 10.8, so 10 columns, and 2340 px in
     * landscape gives 11.7, so 11. A width of 0 gives 2.
     */
    override val spanCount: Int
        get() {
            val columns = screenSize.x / 100f / (if (isLandscape) 2 else 1)
            return if (columns > 0f) columns.toInt() else 2
        }
    override val headerCount get() = 0
    override val layoutId get() = R.layout.fragment_page_order
    /**
     * Null in landscape, where the current page sits beside the list rather than above it.
     */
    override val currentPageView: View? get() = if (isLandscape) null else rlCurrentPage
    override val supportsRefresh get() = false

    /**
     * Pages whose preview is still being generated
     */
    val pendingPreviewIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Registers the buttons and the list with the pageOrder hooks and sets insets for four
     * layouts: landscape or portrait, each full screen or as the EmbeddedPageOrder pull-out. It
     * then wires the touch and click listeners. The lint suppression covers the touch listener on
     * rlCurrentPage, which hands events to a GestureDetector without calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(state: Bundle?) {
        super.onCreateView(state)

        pageOrder.button.addPage.set(bAdd)
        pageOrder.button.delete.set(bDelete)
        pageOrder.button.duplicate.set(bDuplicate)
        pageOrder.button.resize.set(bResize)
        pageOrder.button.changeTemplate.set(bChangeTemplate)
        pageOrder.button.animation.set(bAnimation)
        pageOrder.pageList.set(recyclerView)

        // Cleared so a recreated view starts with no page marked as still generating its preview.
        pendingPreviewIds.clear()

        val padding = dp(6).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        ScrollEffects.attach(0, recyclerView)
        val rtl = isRtl()
        val svOptions = view?.findViewById<View>(R.id.svOptions) as View

        if (project.isReadOnly)
            svOptions.visibility = View.GONE

        // Null when the options are hidden for read-only projects. In landscape, rlPages then
        // keeps the bottom inset itself, and no inset listener is attached to the options.
        val pageViewOptions = svOptions.takeIf { it.visibility == View.VISIBLE }

        // In landscape the current page and the list sit side by side. Which side takes the left
        // or right inset swaps with rtl. The pull-out variant applies its own (last).
        if (isLandscape && this !is EmbeddedPageOrder) {
            onApplyInsets({ v: View, insets: WindowInsetsCompat ->
                v.setPadding(
                    if (rtl) 0 else insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    if (rtl) insets.systemWindowInsetRight else 0,
                    insets.systemWindowInsetBottom
                )
            }, rlCurrentPage)
            onApplyInsets({ v: View, insets: WindowInsetsCompat ->
                v.setPadding(
                    if (rtl) insets.systemWindowInsetLeft else 0,
                    insets.systemWindowInsetTop,
                    if (rtl) 0 else insets.systemWindowInsetRight,
                    if (pageViewOptions == null) insets.systemWindowInsetBottom else 0
                )
            }, rlPages)

            recyclerView.applyInsets()
            // -1 is MATCH_PARENT, so in landscape the options strip fills the height.
            pageViewOptions?.layoutParams?.height = -1
            pageViewOptions?.let {
                onApplyInsets({ v: View, insets: WindowInsetsCompat ->
                    v.setPadding(
                        if (rtl) insets.systemWindowInsetLeft else 0,
                        0,
                        if (rtl) 0 else insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }, it)
            }
        } else if (this !is EmbeddedPageOrder) {
            // Full-screen portrait: the current page takes the top and side insets, the list takes
            // the sides, and the options take the sides and the bottom.
            onApplyInsets({ v: View, insets: WindowInsetsCompat ->
                v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, 0)
            }, rlCurrentPage)
            onApplyInsets(PageOrderOnCreateViewPaddingLeftRight, rlPages)
            // In portrait the options bar spans the full width, since MATCH_PARENT is -1.
            pageViewOptions?.layoutParams?.width = -1

            pageViewOptions?.let {
                onApplyInsets({ v: View, insets: WindowInsetsCompat ->
                    v.setPadding(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                }, it)
            }
        } else if (isLandscape) {
            // The pull-out: its options are a strip of 48dp on the outer side, which takes that side's inset
            onApplyInsets(PageOrderOnCreateViewRtl(rtl), rlCurrentPage)
            onApplyInsets(PageOrderOnCreateViewSvOptions(pageViewOptions, rtl), rlPages)
            pageViewOptions?.let { onApplyInsets(PageOrderOnCreateViewSidePadding(rtl), it) }
        } else {
            // The pull-out: its options are a bar of 48dp at the bottom, above the system bar
            onApplyInsets(PageOrderOnCreateViewPaddingOnly, rlPages)
            pageViewOptions?.let { onApplyInsets(PageOrderOnCreateViewBottomHeight, it) }
        }

        // canShowPageList returns true when launch data, formats, sizes or restrictions are
        // missing, or the project needs a reload. In that case RefreshFromNetwork runs instead of
        // drag and drop being set up here.
        if (!canShowPageList())
            setupDragAndDrop()
        else
            lifecycleScope.launchSafely { RefreshFromNetwork(this@PageOrder)(this) }

        // A touch listener that returns true consumes the event, so the click listener below fires
        // only for touches the detector leaves unconsumed.
        val gestureDetector = GestureDetector(activity, PageSwipeListener(rtl, this))
        rlCurrentPage.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

        // A tap on the large preview reaches open with position equal to currentPage, so it goes
        // on to PageOrderOnPageOpen.
        rlCurrentPage.setOnClickListener { open(currentPage, it) }
        // Adds at currentPage; the add tile at the end of the list passes currentPage + 1 instead.
        bAdd.setOnClickListener { addPage(currentPage) }
        bDelete.setOnClickListener { deletePage() }
        bDuplicate.setOnClickListener { duplicatePage() }
        bResize.setOnClickListener { resizePage() }
        bChangeTemplate.setOnClickListener { changeTemplate() }
        bAnimation.setOnClickListener { onPageAnimation() }

        ivPage.transitionName = project.encodedId
    }

    /**
     * Type 1 marks the blank Page that setItems appends as the add tile, recognised by its empty
     * thumbnail and used only in editable projects. Type -3 marks locked pages and 0 normal ones.
     * The add check runs first, so an empty thumbnail decides before isLocked is consulted.
     */
    override fun getItemViewType(position: Int) =
        when {
            project.isEditable && items[position].thumbnail.isEmpty() -> 1
            project.isLocked(position) -> -3
            else -> 0
        }

    /**
     * Only type 1 gets the add-page layout; both 0 and -3 use the page layout.
     */
    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            1 -> R.layout.item_page_add
            else -> R.layout.item_page_order
        }

    /**
     * Type 1 rows become AddPageHolder and every other type a ViewHolder. DragAndDrop drags only
     * ViewHolder rows.
     */
    override fun createViewHolder(viewType: Int, view: View): RecyclerViewHolder<Page> =
        if (viewType == 1) AddPageHolder(view) else ViewHolder(view)

    /**
     * When the page order is editable, items holds one entry more than project.pages, which is why
     * selectPage and the actions check positions against project.pages.size. Selection re-runs on
     * the main thread after the list changes, so the preview and buttons match currentPage.
     */
    override fun setItems(items: Collection<Page>?) {
        super.setItems(
            when {
                items != null && isPageOrderEditable() -> items.plus(Page()) // Empty page at the end stands for the add page item
                else -> items
            }
        )

        lifecycleScope.launchMain {
            selectPage()
        }
    }

    /**
     * Company users may reorder only when restrictedTemplate is present and unlocked, since a null
     * template fails the check. Read-only projects never may.
     */
    fun isPageOrderAllowed(): Boolean {
        if (isCompanyUser() && restrictedTemplate?.isUnlocked != true)
            return false
        return !project.isReadOnly
    }

    /**
     * addPageAllowed is true when function_change_page_order is permitted. Otherwise it is false
     * without function_add_page. Otherwise it holds only from the template's page count on: with
     * pageCount 3, currentPage 3 and later qualify, and a null template gives false.
     */
    open fun updateButtons(onAction: Boolean = false, freeUserIsAllowed: Boolean = false) {
        val pageOrderIsAllowed = isPageOrderAllowed()
        val addPageAllowed = pageOrderIsAllowed &&
                when {
                    isFunctionAvailable("function_change_page_order") -> true
                    !isFunctionAvailable("function_add_page") -> false
                    else -> currentPage >= (restrictedTemplate?.pageCount ?: Int.MAX_VALUE)
                }

        // Template-linked projects show the add button only from the template's last page on. With
        // pageCount 3 it is hidden for currentPage 0 and 1 and shown from 2; a null template hides
        // it.
        bAdd.visibility = if (isPageOrderEditable()) {
            when {
                !project.isTemplateLinked -> View.VISIBLE
                else -> if (currentPage < (restrictedTemplate?.pageCount?.minus(1) ?: Int.MAX_VALUE)) View.GONE else View.VISIBLE
            }
        } else View.GONE
        // Delete also shows for a one-page project where adding is not allowed, because deletePage
        // then deletes the whole project.
        bDelete.visibility = if (project.isEditable && (addPageAllowed || project.pages.size == 1)) View.VISIBLE else View.GONE
        bDuplicate.visibility = if (project.isEditable && addPageAllowed) View.VISIBLE else View.GONE
        bResize.visibility = if (Action.RESIZE.condition(project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER)) View.VISIBLE else View.GONE
        bChangeTemplate.visibility = if (Action.CHANGE_TEMPLATE.condition(project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER) && addPageAllowed) View.VISIBLE else View.GONE
        bAnimation.visibility = if (project.isAnimated && isFunctionAvailable("function_animation_file")) View.VISIBLE else View.GONE
    }

    /**
     * Redraws the list from the held project at once, then fetches the project again on a
     * background dispatcher without pushing the local copy first.
     */
    override fun refreshFromNetwork() {
        refresh()
        activity?.lifecycleScope?.launchOn(backgroundDispatcher) {
            updateProject()
        }
    }

    override fun getPageItems(): List<Page> = project.pages

    /** Shows [count] pages on the Pages button of the editor the list is pulled out in. */
    fun setPageCount(count: Int) {
        (activity as? EditorActivity)?.bottomBarPage?.value = count
    }

    /** The project was fetched again ([RefreshFromNetwork]): the lists take it and its pages are listed. */
    suspend fun onProjectLoaded() = checkProjectUpdate(this)

    /** The restrictions read ([RefreshFromNetwork]) are announced (the projects list keeps them). */
    suspend fun applyRestrictions() = checkRestrictionsEvent(this)

    /** The template read ([RefreshFromNetwork]) is announced (the projects list keeps it). */
    suspend fun applyRestrictedTemplate() = checkTemplatesEvent(this)

    /** The reads of [RefreshFromNetwork] are done ([errors] those that failed; [loadAll]: the formats were read too). */
    fun refreshOnMain(errors: List<Throwable>, loadAll: Boolean) {
        // The page count on the editor's Pages button is set before refreshFromNetworkDone
        // finishes the rest.
        setPageCount(project.pages.size)
        refreshFromNetworkDone(this, errors, loadAll)
    }

    /**
     * Returns true when something must be loaded first. The && binds tighter than ||, so
     * isPrintUser() && !hasPrintFormats() is a single condition. A template-linked project also
     * counts when it has no restrictions or no restrictedTemplate, and any project counts when it
     * needs a reload.
     */
    override fun canShowPageList(): Boolean {

        if (Dorderio.launchData == null || !formatsRepository.isLoaded() || isPrintUser() && !formatsRepository.hasPrintFormats() || !formatsRepository.hasCategories()
                || sizeRepository.sizes.isEmpty() || sizeRepository.groups.isEmpty()
        ) return true

        return project.isTemplateLinked && restrictions.length() == 0 || project.isTemplateLinked && restrictedTemplate == null || project.needsReload
    }

    /**
     * Ignores positions outside project.pages and calls made while detached. Otherwise it sets
     * currentPage, fills the texts, loads the large preview and updates the buttons. It then
     * refreshes the new and the old row, so only one row shows as selected, and scrolls the list
     * to it.
     */
    fun selectPage(position: Int = currentPage, onAction: Boolean = false) {
        logDebug("PageOrder onPageSelect: $position")
        if (position >= 0 && project.pages.size > position && isAttached(this)) {
            val oldPosition = currentPage
            currentPage = position

            // items can lag behind project.pages; a missing row stops here, after currentPage has
            // already been changed.
            val item = items.getOrNull(position) ?: return

            val printProduct = project.printProduct

            tvPageFormat.text = item.formatDescription(project, true)
            tvPage.text = project.pageName(printProduct, position).plusLeadingZeroIfNeeded()
            tvStatus.visibility = View.GONE

            // Applied to each Picasso request for the large preview. Temporary projects are kept
            // in neither the disk cache nor memory. The image is scaled to fit the half of the
            // screen the preview uses: 1080x2340 in portrait gives 1080x1170, and 2340x1080 in
            // landscape gives 1170x1080. Pages still generating get a placeholder sized to their
            // aspect within that box.
            val pageImageModifier: Recycler<Page>.(RequestCreator) -> Unit = { r ->
                if (project.isTemporary)
                    r.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                printProduct?.transformRequest(r, position)
                r.transform(RoundedTransformation(dp(6).toInt()))

                val leftInset = if (this@PageOrder.isLandscape) displayMetrics.widthPixels / 2 else 0
                val topInset = if (!this@PageOrder.isLandscape) displayMetrics.heightPixels / 2 else 0
                val metrics = displayMetrics
                val w = metrics.widthPixels - leftInset
                val h = metrics.heightPixels - topInset

                r.resize(w, h).centerInside()

                val size = Point(w, h)

                if (pendingPreviewIds.contains(item.id))
                    r.setPlaceholder(placeholderDrawable(activity, fitSize(item.width, item.height, size.x, size.y), null), true)
            }

            // The PDF render callback holds the fragment only through a WeakReference, so a
            // pending render does not keep the fragment reachable.
            val weakThis = WeakReference(this)

            // PDF projects go through render with the page position; all other projects load the
            // page image by URL.
            if (project.isPdf) {
                activity?.let {
                    it.render(project, position, ivPage, cacheOnly = false, onRequest = PageOrderOnPageSelect(weakThis, pageImageModifier))
                }
            } else {
                // The '/877/' URL is tried first; if it does not load, the '/344/' URL is loaded
                // with PageOrderOnSmallPreviewLoaded as its callback.
                val largeUrl = item.getUrl("/877/")
                loadImage(largeUrl, ivPage, this, pageImageModifier) { _, loaded ->
                    if (!loaded)
                        loadImageWithCallback(item.getUrl("/344/"), ivPage, this, this, pageImageModifier, PageOrderOnSmallPreviewLoaded(item, position, pageImageModifier))
                }
            }

            // While the editor has been opened from here, the buttons are left unchanged.
            if (!isInEditor)
                updateButtons(onAction)

            refreshItem(position)
            if (position != oldPosition)
                refreshItem(oldPosition)
            scrollTo(toAdapterPosition(position))
        }
    }

    /**
     * Runs only for projects not linked to a template or with restrictions loaded, and not while
     * progress shows, so repeated taps do not start two flows. Company users with an unlocked
     * template go to PickTemplateActivity. Other users go to DesignEditorActivity with an
     * AppBridge script to run once it loads. Company users whose template is not unlocked get no
     * action.
     */
    fun addPage(position: Int) {
        if (!project.isTemplateLinked || restrictions.length() > 0) {
            if (progressMain?.visibility != View.VISIBLE) {

                lifecycleScope.launchSafely {
                    if (restrictedTemplate?.isUnlocked == true && isCompanyUser()) {
                        setProgressVisibility(View.VISIBLE)

                        // -1 when position lies outside project.pages, for example the add tile's
                        // currentPage + 1 on the last page.
                        val targetIndex = if (position >= 0 && project.pages.size > position) position else -1

                        activity?.intentFor<PickTemplateActivity>(
                                "index" to targetIndex,
                                "argProject" to project.toJsonString(),
                                "argRestrictions" to restrictions.toString(),
                                "argRestrictedTemplate" to toJson(restrictedTemplate!!),
                                "argShowSet" to true,
                                "argPickTemplateFlowType" to if (activity is ContainerActivity) PickTemplateFlow.ADD_PAGE else PickTemplateFlow.EDITOR_ADD_PAGE
                        )?.let { startActivityForResult(it, 9100) }
                    } else if (!isCompanyUser()) {
                        setProgressVisibility(View.VISIBLE)

                        // The new page takes the size of the last page for a negative position,
                        // otherwise the size of the current page rather than the page at position.
                        val pageSize = if (position < 0) project.pages.last() else project.pages[currentPage]
                        // page_number is one-based and is omitted when position is negative or
                        // past the last page. Example: position 2 of 5 pages gives 'page_number':
                        // 3, while position 5 gives no number.
                        val indexJson = if (position < 0 || project.pages.size <= position) "" else "'page_number': ${position + 1}, "
                        val json = """AppBridge.project.call('design', 'add', { $indexJson'size' : {'width': ${pageSize.width}, 'height': ${pageSize.height}, 'unit': '${pageSize.unit}'} });"""

                        // SINGLE_TOP with REORDER_TO_FRONT brings a running editor instance
                        // forward instead of stacking a new one.
                        activity?.intentFor<DesignEditorActivity>(
                                "argProject" to project.toJsonString(),
                                "argEditorCurrentPage" to currentPage + 1,
                                "argPreviewBlankSize" to toJson(Size(pageSize.width, pageSize.height)),
                                "argKeepPageOrderOpen" to true,
                                "argOnEditorLoadedJsStringToRun" to json
                        )?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            ?.let { startActivityForResult(it, 9100) }
                    }
                }
            }
        }
    }

    /**
     * An out-of-range currentPage re-selects page 0. Otherwise, unless progress shows, a
     * confirmation is asked and PageOrderOnPageDeleteConfirm handles the positive answer.
     */
    fun deletePage() {
        logDebug("PageOrder onPageDelete: $currentPage")

        logInfo("ON PAGE DELETE: $currentPage")
        if (currentPage >= 0 && project.pages.size > currentPage) {
            // Deleting the only page deletes the whole project, which is why bDelete is also shown
            // when the project has one page.
            if (project.pages.size <= 1) {
                project.deleteProject(toolbarActivity!!)
            } else {
                if (progressMain?.visibility != View.VISIBLE) {
                    alertCompatForFragment(R.string.are_you_sure_you_would_like_to_delete_this_design_q, R.string.delete_design_q) {
                        positiveButton(R.string.action_delete, PageOrderOnPageDeleteConfirm(this@PageOrder))
                        negativeButton(android.R.string.cancel, PageOrderOnPageDeleteCancel)
                    }.showAlertDialog()
                }
            }
        } else {
            selectPage(0, true)
        }
    }

    /**
     * Sends DELETE for the page and treats a 'success' status, 204 or 404 as done, so a page
     * already gone on the server is still removed locally. The progress indicator is hidden in
     * every outcome.
     */
    open fun deleteDesign(page: Page) {
        FirestarterK<JSONObject>(
            url = "business/projects/%1\$s/pages/%2\$s".format(project.encodedId, page.id),
            server = ServerConfig.apiCore,
            method = MethodType.DELETE
        ) {
            val json: JSONObject? = it.result

            if (json?.optString("status") != "success" && it.code != 204 && it.code != 404) {
                showError(this@PageOrder)
            } else {
                // After removal, currentPage is kept while a page still follows the deleted index;
                // otherwise the previous page is chosen, else 0. Example: deleting index 4 of 5
                // leaves 4 pages, so page 3 is selected.
                val index = items.indexOf(page)
                project.pages.remove(page)
                updateItemAt(index, null)

                if (index < project.pages.size)
                    selectPage()
                else if (index > 0)
                    selectPage(index - 1, true)
                else
                    selectPage(0, true)

                // Pushes the cached project, then fetches the server's copy.
                updateProject(true)
            }

            setProgressVisibility(View.GONE)
        }
    }

    fun duplicatePage() {
        logDebug("PageOrder onPageDuplicate: $currentPage")

        val pageIndex = currentPage

        if (pageIndex >= 0 && project.pages.size > pageIndex) {
            if (progressMain?.visibility != View.VISIBLE) {
                // The Page is read before the coroutine starts, so the copy is of the page
                // selected at the tap.
                val pageData = items.getOrNull(pageIndex) ?: return

                lifecycleScope.launchSafely {
                    setProgressVisibility(View.VISIBLE)

                    duplicateDesign(pageData)
                }
            }
        } else
            selectPage(0, true)
    }

    /**
     * Posts a new page based_on the source page's id. The local copy comes from a JSON round trip
     * of the source, so setting its id leaves the original untouched.
     */
    open fun duplicateDesign(pageData: Page) {
        val params = JSONObject().put("based_on", pageData.id)
        val requestBody = params.toRequestBody()
        val newPageInfo = fromJson(toJson(pageData), PageTypeToken(), "")!!

        FirestarterK<JSONObject>(
            url = "business/projects/%s/pages".format(project.encodedId),
            body = requestBody,
            server = ServerConfig.apiCore
        ) {
            val json = it.result

            // The server may answer with 'id' or 'design_id'; when both are present, 'id' wins.
            if (json == null || !json.has("id") && !json.has("design_id")) {
                showError(this@PageOrder)
                setProgressVisibility(View.GONE)
                return@FirestarterK
            }

            // The copy goes right after the source. If the source is no longer in items, indexOf
            // gives -1, so the copy goes to 0; an index past the end is clamped to the end.
            var newIndex = items.indexOf(pageData) + 1

            newPageInfo.id = when {
                json.has("id") -> json.getLong("id")
                else -> json.getLong("design_id")
            }

            if (newIndex > project.pages.size)
                newIndex = project.pages.size

            project.pages.add(newIndex, newPageInfo)
            updateItemAt(newIndex, newPageInfo)
            selectPage(newIndex, true)

            updateProject(true)

            setProgressVisibility(View.GONE)
        }
    }

    /**
     * After confirmation, opens PickTemplateActivity with the project and the one-based current
     * page. Progress stays visible until onActivityResult or a cmdHidePageOrderProgress event
     * hides it.
     */
    fun changeTemplate() {
        if (progressMain?.visibility != View.VISIBLE) {
            alertCompatForFragment(R.string.changing_the_design_template_will_reset_your_changes_are_you_sure_q, R.string.change_template_q) {
                logDebug("PageOrder onPageChangeTemplate: $currentPage")
                positiveButton(R.string.change_template) {
                    setProgressVisibility(View.VISIBLE)
                    activity?.intentFor<PickTemplateActivity>(
                            "argProject" to project.toJsonString(),
                            "argRestrictions" to restrictions.toString(),
                            "argEditorCurrentPage" to currentPage + 1
                    )?.let { intent -> startActivityForResult(intent, 9100) }
                }
                negativeButton(android.R.string.cancel, PageOrderOnPageChangeTemplateDecline)
            }.showAlertDialog()
        }
    }

    /**
     * Opens ResizeActivity with 9102, so a successful result closes this screen in
     * onActivityResult when the host is not a ContainerActivity.
     */
    fun resizePage() {
        logDebug("PageOrder onPageResize: $currentPage")

        if (currentPage >= 0 && project.pages.size > currentPage) {
            if (progressMain?.visibility != View.VISIBLE) {
                activity?.intentFor<ResizeActivity>(
                        "argProject" to project.toJsonString(),
                        "argEditorCurrentPage" to currentPage + 1
                )?.let { startActivityForResult(it, 9102) }
            }
        } else {
            selectPage(0, true)
        }
    }

    /**
     * With updateRemotely, the held project is first written through updateCachedProject, whose
     * last flag is true only for users who are not company users. The project is then fetched; a
     * non-null result replaces the held project, argProject and the cache. andDo runs whether or
     * not the fetch returned a project.
     */
    fun updateProject(updateRemotely: Boolean = false, andDo: (() -> Unit)? = null) {
        if (updateRemotely) {
            updateCachedProject(activity, project, true, false, !isCompanyUser())
        }

        fetchProject(activity, project.getEncodedId()) { fetched ->
            if (fetched != null) {
                project = fetched
                arguments?.putString("argProject", project.toJsonString())
                updateCachedProject(activity, project, true, false, false)
            }
            andDo?.invoke()
        }
    }

    /**
     * The editor opens on the page's one-based number and, once loaded, runs an AppBridge call
     * that moves to that page's id. cmdDestroyEditor is sent before the new DesignEditorActivity
     * starts.
     */
    open fun moveToPageInEditor(position: Int) {
        val activity = activity
        isInEditor = activity != null && activity !is ContainerActivity

        val json = "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[position].id}} )"

        val intent = this.activity?.intentFor<DesignEditorActivity>(
                "argProject" to project.toJsonString(),
                "argEditorCurrentPage" to position + 1,
                "argOnEditorLoadedJsStringToRun" to json,
                "cmdShowAnimation" to true
        ) ?: return

        Event("cmdDestroyEditor").send(0L)
        startActivityForResult(intent, 9100, null)
    }

    /**
     * An out-of-range currentPage re-selects page 0, and visible progress makes the call do
     * nothing.
     */
    fun onPageAnimation() {
        logDebug("PageOrder onPageAnimation: $currentPage")
        if (currentPage >= 0 && project.pages.size > currentPage) {
            if (progressMain?.visibility == View.VISIBLE)
                return

            moveToPageInEditor(currentPage)
            return
        }

        selectPage(0, true)
    }

    /**
     * Runs only for editable projects where reordering is allowed and function_change_page_order
     * is permitted. The tip needs at least two pages, and row 0 is refreshed when it is due. For
     * company users, a click on the unlock icon is turned into a long click on that icon.
     */
    fun setupDragAndDrop() {
        if (project.isEditable && isPageOrderAllowed() && isFunctionAvailable("function_change_page_order")) {
            val dragAndDrop = ItemTouchHelper(DragAndDrop())
            dragAndDrop.attachToRecyclerView(recyclerView)

            showPageOrderTip = shouldShowcase(R.string.prefsShowcasePageOrder) && project.pages.size > 1

            if (isCompanyUser()) {
                ivPageOrderUnlocked.visibility = View.VISIBLE
                toasterAbove(R.string.long_press_and_drag_a_design_to_change_the_page_order, ivPageOrderUnlocked)
                ivPageOrderUnlocked.setOnClickListener { it.performLongClick() }
            }

            if (showPageOrderTip)
                refreshItem(0)
        }
    }

    /**
     * For 9100 and 9102, success inside a ContainerActivity finishes that activity, and a
     * successful resize elsewhere closes this screen. Any other result only hides the progress
     * shown when the flow started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9100 || requestCode == 9102) {
            if (resultCode == Activity.RESULT_OK && activity is ContainerActivity) {
                activity?.finish()
            } else if (resultCode == Activity.RESULT_OK && requestCode == 9102) {
                close()
            } else {
                setProgressVisibility(View.GONE)
            }
        }
    }

    /**
     * Most commands act only when the event's project equals the held one;
     * cmdHidePageOrderProgress does not check the project. Unknown commands go to the toolbar
     * activity's handleEvent.
     */
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdUpdateCurrentPage" -> {
                // event.value is a one-based page number. It is stored in the arguments for
                // re-creation, and the page is selected only when flag is true.
                if (event.project == project) {
                    val newPageIndex = event.value

                    arguments?.putInt("argEditorCurrentPage", newPageIndex)
                    arguments?.putString("argPreviewUrl", event.text)

                    if (event.flag == true)
                        selectPage(newPageIndex - 1)
                }
            }
            "cmdUpdateProjectInPageOrder" -> {
                val eventProject = event.project

                if (eventProject == project) {
                    // The announced instance replaces the held one that it equals, and the list is
                    // redrawn from it.
                    project = eventProject!!
                    arguments?.putString("argProject", project.toJsonString())

                    refresh()
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                if (event.text == project.encodedId) {
                    // event.delay carries the page id here. A false flag marks the preview as
                    // still generating, so selectPage shows a placeholder; other flag values leave
                    // the set unchanged.
                    val pageId = event.delay

                    // A null page id matches no row, which gives -1.
                    val position = items.indexOfFirst { pageId != null && pageId == it.id }

                    if (position > -1) {
                        if (event.flag == false)
                            pendingPreviewIds += pageId!!

                        refreshItem(position)
                        if (position == currentPage && isAttached(this))
                            selectPage()
                    }
                }
            }
            "cmdDeleteProject" -> {
                if (event.project == project) {
                    close()
                }
            }
            "cmdHidePageOrderProgress" -> {
                setProgressVisibility(View.GONE)
            }
            else -> {
                toolbarActivity?.let {
                    it.handleEvent(event)
                }
            }
        }
    }

    /**
     * For fullscreen, a project that needs a reload is fetched first. The handler then runs again
     * once the project no longer needs a reload, or shows an error otherwise. The viewer gets the
     * zero-based currentPage as first_page.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (item.itemId == R.id.fullscreen) {
                if (project.needsReload) {
                    setProgressVisibility(View.VISIBLE)
                    updateProject(andDo = {
                        setProgressVisibility(View.GONE)
                        if (project.needsReload)
                            showError(this)
                        else
                            onOptionsItemSelected(item)
                    })
                } else {
                    activity?.intentFor<ViewerActivity>(
                            "argProject" to project.toJsonString(),
                            "argRestrictions" to restrictions.toString(),
                            "argFullscreen" to true,
                            "first_page" to currentPage
                    )?.let { startActivity(it) }
                }
                true
            } else super.onOptionsItemSelected(item)

    /**
     * Projects not linked to a template allow every function. Linked ones need restrictions that
     * are loaded and permit it, so empty restrictions deny all.
     */
    override fun isFunctionAvailable(function: String): Boolean =
        !project.isTemplateLinked || restrictions.length() > 0 && isPermitted(function, restrictions)

    override fun isSelected(position: Int) = position == currentPage

    /**
     * A tap on another page only selects it; a tap on the selected page opens it through
     * PageOrderOnPageOpen in a coroutine.
     */
    override fun open(position: Int, v: View) {
        if (position != currentPage)
            selectPage(position, true)
        else {
            logDebug("PageOrder onPageOpen: $position")

            lifecycleScope.launchSafely {
                PageOrderOnPageOpen(this@PageOrder, position)()
            }
        }
    }

    /**
     * Only selects; a tap on the selected page does nothing here.
     */
    override fun onItemClick(position: Int, v: View) {
        if (position != currentPage)
            selectPage(position, true)
    }

    /**
     * Also decides whether setItems appends the add tile and whether the add button shows.
     */
    fun isPageOrderEditable(): Boolean =
        project.isEditable && isPageOrderAllowed() && (!project.isTemplateLinked || restrictedTemplate != null)
                && (isFunctionAvailable("function_change_page_order") || isFunctionAvailable("function_add_page"))

    override fun onResume() {
        super.onResume()

        if (!isInEditor) {
            updateButtons(freeUserIsAllowed = true)
        }
    }

    /**
     * currentPage and restrictedTemplate are saved so that onCreate prefers them over the
     * arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("index", currentPage)
        restrictedTemplate?.let {
            putObject(outState, "argRestrictedTemplate", it)
        }
    }

    /**
     * Saved state wins over the arguments for both the template and the page. argEditorCurrentPage
     * is one-based, so 3 gives currentPage 2, and a missing or 0 value gives 0 through max.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArgs(this)

        project = args.getProject() ?: Project()
        restrictedTemplate = if (savedInstanceState != null && savedInstanceState.containsKey("argRestrictedTemplate")) {
            getObject(savedInstanceState, "argRestrictedTemplate", object : TypeToken<Template>() {})
        } else {
            getObject(args, "argRestrictedTemplate", object : TypeToken<Template>() {})
        }

        currentPage = if (savedInstanceState != null && savedInstanceState.containsKey("index")) {
            savedInstanceState.getInt("index")
        } else {
            max(args.getInt("argEditorCurrentPage") - 1, 0)
        }

        logDebug("PageOrder loadProject: ${project.encodedId}")
        if (savedInstanceState == null)
            logDebug("Project View")
        project.pages.forEachIndexed { index, pageItem ->
            logInfo("${index + 1} : modified " + pageItem.lastModified + " : width " + pageItem.width + " : height " + pageItem.height)
        }
    }

    /**
     * Row for a normal or locked page. Filling the preview card waits until the row is laid out,
     * through onLaidOut with PageOrderBindCardAction.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val previewCardView = v.findViewById<CardView>(R.id.flPreview)
        val ivPage = v.findViewById<ImageView>(R.id.ivPage)
        val tvPage = v.findViewById<TextView>(R.id.tvPage)
        val ivSelected = v.findViewById<View>(R.id.ivSelected)
        val selectionBox = v.findViewById<View>(R.id.vSelectionBox)
        val previewBackgroundColor = previewCardView.cardBackgroundColor

        /**
         * The first holder created while the tip is due clears the flag, so no later holder shows
         * the tip again.
         */
        init {
            if (showPageOrderTip) {
                showPageOrderTip = false
                v.runWhenLaidOut(PageOrderViewHolderLaidOut(this@PageOrder))
            }
        }

        override fun bind(position: Int, item: Page) {
            val isSelected = isSelected(position)
            val printProduct = project.printProduct

            ivSelected.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE
            onLaidOut(position, PageOrderBindCardAction(this, this@PageOrder, position, item, printProduct))

            tvPage.text = project.pageName(printProduct, position).plusLeadingZeroIfNeeded()
        }

        /**
         * Caches the '/344/' preview under the one-based page number.
         */
        override fun itemClicked(position: Int, item: Page) {
            project.cachePreview(position + 1, item, "/344/")
        }
    }

    /**
     * The add tile: a tap adds after the current page, and bind has nothing to fill.
     */
    inner class AddPageHolder(v: View) : StaticViewHolder(v) {
        init {
            pageOrder.button.appendPage.set(v)
            v.setOnClickListener { addPage(currentPage + 1) }
        }

        override fun bind(position: Int, item: Page) = Unit
    }

    /**
     * fromPosition keeps where a drag began and toPosition its latest target across the many
     * onMove calls of one drag. clearView applies the move once and resets both to -1. The swipe
     * mask is 0, so rows are never swiped.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(15, 0) {

        var fromPosition = -1
        var toPosition = -1

        /**
         * Only page rows can be dragged; the add tile returns 0.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if (viewHolder is ViewHolder) super.getDragDirs(recyclerView, viewHolder) else 0

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, targetHolder: RecyclerView.ViewHolder): Boolean {
            // No moves while a request is in progress.
            if (progressMain?.visibility == View.VISIBLE) return false

            val fromPosition = viewHolder.adapterPosition
            val toPosition = targetHolder.adapterPosition

            // Only the first onMove of a drag records the start. A row dragged from 0 past 1 to 2
            // thus ends as a move from 0 to 2.
            if (this@DragAndDrop.fromPosition < 0) this@DragAndDrop.fromPosition = fromPosition

            // Moves onto or from the add tile are refused, so the tile stays last.
            return if (viewHolder !is ViewHolder || targetHolder !is ViewHolder) false else {
                this.toPosition = toPosition
                moveItem(fromPosition, toPosition)
                true
            }
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Enlarges the dragged row to 120 percent; clearView scales it back to 100
                // percent.
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.2f).scaleY(1.2f)
            }
        }

        /**
         * Ends a drag by converting the recorded positions to data positions. If they differ and
         * both are valid, it moves the page in project.pages and in items and PATCHes the page
         * order. On success the project is pushed and fetched again; otherwise an error shows and
         * refresh redraws the list.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            runCatching {
                super.clearView(recyclerView, viewHolder)
                val adapterPositionFrom = toDataPosition(fromPosition)
                val adapterPositionTo = toDataPosition(toPosition)

                if (adapterPositionFrom != adapterPositionTo && adapterPositionFrom > -1 && adapterPositionTo > -1) {
                    Analytics.track("Drag and drop pages", true, true)
                    setProgressVisibility(View.VISIBLE)

                    // Example: moving from 0 to 2 in [A, B, C, D] removes A to leave [B, C, D],
                    // then inserts it to give [B, C, A, D].
                    project.pages.add(adapterPositionTo, project.pages.removeAt(adapterPositionFrom))
                    items.add(adapterPositionTo, items.removeAt(adapterPositionFrom))

                    val pages = JSONArray()

                    // The server receives every page id in the new order, not just the moved one.
                    project.pages.forEach { pages.put(JSONObject().put("id", it.id)) }

                    val params = JSONObject().put("pages", pages)

                    FirestarterK<JSONObject>(
                        url = "business/projects/%s".format(project.encodedId),
                        body = params.toRequestBody(),
                        server = ServerConfig.apiCore,
                        method = MethodType.PATCH
                    ) {
                        if (it.result != null)
                            updateProject(true)
                        else {
                            showError(this@PageOrder)
                            refresh()
                        }

                        setProgressVisibility(View.GONE)
                    }
                }
            }.onFailure {
                // Coroutine cancellation is rethrown instead of being logged and toasted as an
                // error.
                if (it is CancellationException)
                    throw it
                logException(6, it)
                this@PageOrder.toast(R.string.error)
            }

            // Reset on every drag end, so the next drag records its own start.
            fromPosition = -1
            toPosition = -1

            viewHolder.itemView.animate().setDuration(100L).scaleX(1f).scaleY(1f)
        }
    }
}
