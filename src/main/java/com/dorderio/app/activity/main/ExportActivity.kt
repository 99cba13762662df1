/*
 * Lists a project's pages in a horizontal list so the user can choose which pages to export. It
 * hosts two fragments, a page overview and the export options, and keeps their selection in step
 * with the list. The selection lives in selectedPages. Changes from the list, the select-all
 * checkbox or either fragment travel as "cmdPagesSelected" events addressed by the receiver's
 * hashCode, and onEventMainThread forwards a fragment's change to the other fragment. onCreate
 * reads the project, export flow, restrictions and first selection before the base setup runs.
 * refreshFromNetwork then fetches the missing data one piece per pass until needsNetworkRefresh is
 * false, and setItems creates the fragments once the activity has started.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.handleEvent as defaultOnEventMainThread
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.isPdfEditorEnabled
import com.dorderio.app.utilities.loadPdfPage
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.readProject
import com.dorderio.app.utilities.scaledPageSize
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.export
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.appBarElevation
import com.dorderio.core.base.contextOf
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.hideShadowAndStatusBarMatte
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Toast
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.checkInternetConnection
import com.dorderio.core.util.enableDoneAction
import com.dorderio.core.util.fitToRecycler
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.setTargetFragment
import com.dorderio.core.util.symmetricDifference
import com.dorderio.core.util.toast
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import dagger.hilt.android.AndroidEntryPoint
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingHorizontal
import com.dorderio.core.util.setPaddingLeft
import com.dorderio.core.util.setPaddingRight
import com.dorderio.core.util.setPaddingVertical
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.withArgs
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

@AndroidEntryPoint
class ExportActivity : Hilt_ExportActivity<Page>() {
    companion object {}

    fun acceptsText(text: EditText) = true

    @Inject
    lateinit var formatsRepo: FormatsRepository

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * Set in onCreate from the intent, or an empty Project when the intent holds none. The
     * "cmdUpdateProject" and "cmdGotOpenedPdf" events replace it.
     */
    lateinit var project: Project
    /**
     * Template permissions as JSON. Null means they still have to be fetched, which happens only
     * for template-linked projects. An empty object means none apply.
     */
    var restrictions: JSONObject? = null
    /**
     * Taken from the "argExportFlow" ordinal in onCreate and passed to the options fragment as
     * that ordinal.
     */
    var exportFlow = ExportFlow.SHARE
    /**
     * 0-based page indices in the order they were added. Select-all and incoming events assign a
     * new list instead of changing this one, so a reference kept as the previous selection stays
     * intact for the diff.
     */
    var selectedPages = mutableListOf<Int>()

    /** The index of the page the editor showed when it opened this screen ("argEditorCurrentPage" is 1-based); -1 when opened from elsewhere. */
    val index: Int
        get() = intent.getIntExtra("argEditorCurrentPage", 0) - 1
    /**
     * An export action that arrived while a rename was running. The rename callback runs it and
     * clears it, and onPause drops it.
     */
    var pendingAction2: (() -> Unit)? = null
    var overviewFragment: ScreenFragment? = null
    var optionsFragment: ScreenFragment? = null
    /**
     * Ids of pages whose preview is still being generated, held in a set backed by
     * ConcurrentHashMap. While an id is in the set, its page shows a placeholder and a failed load
     * does not ping again.
     */
    val pendingPreviewIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Each event's value is the hashCode of the fragment it targets, so only that fragment acts on
     * it.
     */
    fun notifyPagesSelected() {
        overviewFragment?.let { Event("cmdPagesSelected", value = it.hashCode(), payload = selectedPages).postDelayed(0L) }
        optionsFragment?.let { Event("cmdPagesSelected", value = it.hashCode(), payload = selectedPages).postDelayed(0L) }
    }

    /**
     * In landscape the menu shows even when the base class would hide it.
     */
    override fun canShowMenu() = super.canShowMenu() || isLandscape

    var selectAllBox: CheckBox? = null

    /**
     * The box shows whether any page is selected. fromCode = true always rewrites it. Otherwise
     * the method returns early when the box already matches.
     */
    fun updateSelectAllBox(fromCode: Boolean) {
        val anySelected = selectedPages.isNotEmpty()

        selectAllBox?.let { box ->
            if (!fromCode && box.isChecked == anySelected)
                return

            // The listener is detached while isChecked is set, so this change made in code does
            // not select or clear every page.
            selectAllBox?.setOnCheckedChangeListener(null)
            selectAllBox?.isChecked = anySelected
            // Checking selects every page index and unchecking clears the selection. Only the
            // pages whose state changed are redrawn. For example, with 4 pages and [1] selected,
            // checking gives [0,1,2,3] and redraws 0, 2 and 3.
            selectAllBox?.setOnCheckedChangeListener { _, isChecked ->
                val previousSelection = selectedPages
                selectedPages = if (isChecked) project.pages.indices.toMutableList() else mutableListOf()

                for (pageIndex in selectedPages.symmetricDifference(previousSelection))
                    notifyItemChanged(pageIndex)

                notifyPagesSelected()
            }
        }
    }

    /**
     * True while any input is missing: formats (company formats for company users), default
     * formats, fresh size limits, permissions for a template-linked project, or the project's
     * pages. refreshFromNetwork keeps fetching until this is false.
     */
    override fun needsNetworkRefresh() =
        !formatsRepo.hasFormats ||
        (isCompanyUser() && !formatsRepo.hasCompanyFormats) ||
        !formatsRepo.hasDefaultFormats() ||
        sizeRepository.isStale() || sizeRepository.sizeLimits.isEmpty() ||
        (project.isTemplateLinked() && restrictions == null) ||
        project.needsReload() || project.pages.isEmpty()

    override val layoutRes = R.layout.activity_export
    /**
     * The select-all checkbox menu exists only for projects with more than one page; otherwise the
     * value is 0.
     */
    override val menuRes get() = if (project.pages.size > 1) R.menu.checkbox else 0
    fun hasCheckableItems() = true

    /** The screen's content (pages, name field and options); snackbars anchor to it. */
    private val contentRoot: View?
        get() = findViewById(R.id.llContent)

    /** The bar over the page list that gains elevation once the list scrolls under it (portrait). */
    private val topBar: View?
        get() = appBarLayout

    /**
     * The page the editor showed when it opened this screen, set on a fresh start only; the page
     * list shows it first ([scrollToDefaultIndex]). -1: none.
     */
    private var defaultIndex = -1

    /** Scrolls the page list to [defaultIndex] once, after the pages are listed. */
    private fun scrollToDefaultIndex() {
        // Before the pages arrive the index is out of range, so it stays pending. After it is used
        // it is reset, so later reloads do not scroll back.
        if (defaultIndex in project.pages.indices) {
            recyclerView.scrollToPosition(defaultIndex)
            defaultIndex = -1
        }
    }

    /** Whether no rename of the design is running (an action waits in pendingAction2 until it is done). */
    private var isRenaming = false
    private fun isIdle() = !isRenaming

    /** The screen the export options report their result back to (setTargetFragment): the page overview. */
    private val optionsFragmentResultTarget: ScreenFragment?
        get() = overviewFragment

    /**
     * Falls back to the window content when llContent is absent.
     */
    override fun getContentView(): View? = contentRoot ?: findViewById<View>(android.R.id.content)
    override fun getCache(): List<Page> = project.pages

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // Asks for the opened PDF before the base setup. The reply is matched in "cmdGotOpenedPdf"
        // by this activity's hashCode.
        if (project.isRawPdf && isPdfEditorEnabled())
            Event("cmdRequestOpenedPdf", value = hashCode(), project = project).postDelayed(0L)

        super.onCreateFromBundle(savedInstanceState)

        // Hands the page list and the name field to the export test helpers.
        export.largePageList.set(recyclerView)
        export.textField.projectName.set(findViewById<TextInputEditText>(R.id.etProjectName))

        // Clears the set of pending preview ids.
        pendingPreviewIds.clear()

        // Side padding is one twentieth of the screen width, for example 1080 px gives 54 px.
        val padHorizontal = screenSize.x / 20

        // Doubles the layout's top padding and applies it to both the top and the bottom.
        recyclerView.setPaddingVertical(recyclerView.paddingTop * 2)
        recyclerView.setPaddingHorizontal(padHorizontal)

        // Only the leading edge gets the system inset added to padHorizontal. In right-to-left
        // layouts the right side takes it.
        recyclerView.setOnApplyWindowInsets {
            if (isRtl())
                setPaddingRight(it.systemWindowInsetRight + padHorizontal)
            else
                setPaddingLeft(it.systemWindowInsetLeft + padHorizontal)
        }

        if (isLandscape) {
            appBarLayout?.hideShadowAndStatusBarMatte(true)

            findViewById<LinearLayout>(R.id.llContent)?.setOnApplyWindowInsets {
                if (isRtl())
                    setPaddingLeft(it.systemWindowInsetLeft)
                else
                    setPaddingRight(it.systemWindowInsetRight)
            }

            // The height is read once, before any insets, so each inset pass adds the bottom inset
            // to the original height instead of piling up.
            val overviewContainerHeight = findViewById<FragmentContainerView>(R.id.overviewContainer).layoutParams.height

            findViewById<FragmentContainerView>(R.id.overviewContainer).setOnApplyWindowInsets {
                layoutParams.height = overviewContainerHeight + it.systemWindowInsetBottom
                setPaddingBottom(it.systemWindowInsetBottom)
            }
        } else {
            // In portrait the options container is pulled down by a negative bottom margin equal
            // to the top and bottom insets combined.
            findViewById<FragmentContainerView>(R.id.optionsContainer).setOnApplyWindowInsets {
                val lp = layoutParams as ViewGroup.MarginLayoutParams
                lp.bottomMargin = -it.systemWindowInsetTop - it.systemWindowInsetBottom
            }
        }

        // A single-page project has no overview, and setItems never creates one for it.
        if (project.pages.size == 1)
            findViewById<FragmentContainerView>(R.id.overviewContainer).visibility = View.GONE

        // Only designs show the editable name. Losing focus with a trimmed, non-empty, changed
        // title starts a rename and sets isRenaming, so export actions wait in pendingAction2.
        if (project.isDesign()) {
            findViewById<TextInputEditText>(R.id.etProjectName).apply {
                setText(project.title)
                enableDoneAction()

                setOnFocusChangeListener { _, hasFocus ->
                    val title = text.toString().trim()

                    if (!hasFocus && title.isNotEmpty() && title != project.title) {
                        isRenaming = true
                        project.rename(this@ExportActivity, repository, title) { result ->
                            isRenaming = false
                            // Status 200 stores the title and caches the project. Either way the
                            // field is reset to project.title, so a failed rename puts the old
                            // name back. Then any waiting action runs.
                            if (result.status == 200) {
                                project.updateTitle(title)
                                cacheProject(project)
                                toast(R.string.finished)
                            } else {
                                showError()
                            }

                            stopRefresh()
                            findViewById<TextInputEditText>(R.id.etProjectName)?.setText(project.title)

                            // Run the action that was waiting for the rename to finish
                            pendingAction2?.invoke()
                            pendingAction2 = null
                        }
                    }
                }
            }
        } else {
            // Projects that are not designs hide the name field.
            findViewById<TextInputEditText>(R.id.etProjectName).visibility = View.GONE
        }
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_page_export

    /**
     * On success with data still missing, the callback starts another pass. On failure it only
     * stops the refresh, except for a raw PDF with the PDF editor enabled, which still lists its
     * pages. Otherwise it lists the pages.
     */
    override fun refreshFromNetwork() {
        val callback: (Boolean) -> Unit = { success ->
            if (success && needsNetworkRefresh()) {
                refreshFromNetwork()
            } else if (!success && (!project.isRawPdf || !isPdfEditorEnabled())) {
                stopRefresh()
            } else {
                reloadItems()
                stopRefresh()
            }
        }

        // Runs on the main thread; the repository checks run on backgroundDispatcher.
        lifecycleScope.launchMain {
            if (!needsNetworkRefresh()) {
                reloadItems()
                stopRefresh()
            } else if (withContext(backgroundDispatcher) { formatsRepo.cachedFormats().isEmpty() }) {
                callback(formatsRepo.fetchFormats().success)
            } else if (withContext(backgroundDispatcher) { sizeRepository.isStale() || sizeRepository.sizeLimits.isEmpty() }) {
                callback(sizeRepository.fetchStandardSizes().success)
            } else if (withContext(backgroundDispatcher) { !formatsRepo.hasDefaultFormats() }) {
                callback(formatsRepo.fetchFormats("dorderio").success)
            } else if (project.isTemplateLinked() && restrictions == null) {
                val result = repository.request(
                    "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId(), project.getTemplateId()),
                    baseUrl = ServerConfig.baseUrl()
                )

                stopRefresh()

                val loaded = result.result as JSONObject?
                if (loaded != null) {
                    restrictions = loaded
                    Event("cmdRestrictionsLoaded", payload = restrictions, delay = project.getTemplateId()).postDelayed(0L)
                    reloadItems()
                } else {
                    showError()
                }
            } else {
                reloadItems()
                stopRefresh()
            }

            // Runs after whichever step above was taken. The project's pages are reloaded when
            // they are stale or empty, and the updated project is only cached here.
            if (project.needsReload() || project.pages.isEmpty()) {
                setProgressVisibility(View.VISIBLE)

                project.refresh(this@ExportActivity, false) { updated ->
                    setProgressVisibility(View.GONE)
                    updated?.let { cacheProject(it) }
                }
            }
        }
    }

    /**
     * Missing pages get view type -3 and all others get 0. Both use the same item layout.
     */
    override fun getItemViewType(position: Int) = if (project.isPageMissing(position)) -3 else 0

    override fun createViewHolder(viewType: Int, v: View) = ViewHolder(v)

    inner class ViewHolder(v: View) : RecyclerActivity<Page>.RecyclerItemViewHolder(v) {
        val ivPage: ImageView = v.findViewById(R.id.ivPage)
        val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        val tvPageFormat: TextView = v.findViewById(R.id.tvPageFormat)
        val ivSelected: View = v.findViewById(R.id.ivSelected)
        val vSelectionBox: View = v.findViewById(R.id.vSelectionBox)

        // Selection marks appear only in multi-page projects. The status line stays hidden until a
        // load fails.
        override fun bind(position: Int, item: Page) {
            val url = item.getUrl("/877/")

            ivSelected.visibility = if (project.pages.size > 1 && isPositionHighlighted(position)) View.VISIBLE else View.GONE
            vSelectionBox.visibility = if (project.pages.size > 1 && isPositionHighlighted(position)) View.VISIBLE else View.GONE
            tvStatus.visibility = View.INVISIBLE

            tvPageFormat.text = item.formatDescription(project, false)

            ivPage.onLaidOut {
                // onLaidOut runs later, so this check skips the work when the holder has since
                // been bound to another position.
                if (currentPosition == position) {
                    val usableSize = this@ExportActivity.scaledPageSize(
                        Size(item.width, item.height),
                        scale = 0.9f,
                        paddingPx = 10f.dpAsPx.toInt(),
                        bottomPadding = tvPageFormat.height
                    )

                    // A size that is not positive falls back to MATCH_PARENT for that dimension.
                    layoutParams.width = if (usableSize.width > 0f) usableSize.width.toInt() else ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = if (usableSize.height > 0f) usableSize.height.toInt() else ViewGroup.LayoutParams.MATCH_PARENT

                    requestLayout()

                    // Images of temporary projects are kept out of Picasso's memory and disk
                    // caches. Images are fitted to the list minus 10 dp and the format label, and
                    // pages with a pending preview show a placeholder of the computed size.
                    val modification: Recycler<Page>.(RequestCreator) -> Unit = {
                        if (project.isTemporary())
                            it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                        it.fitToRecycler(this, 10f.dpAsPx.toInt(), tvPageFormat.height + 10f.dpAsPx.toInt())

                        if (pendingPreviewIds.contains(item.id))
                            it.setPlaceholder(placeholderDrawable(contextOf(this@ExportActivity), usableSize, null), true)
                    }

                    // Raw PDFs render through loadPdfPage. The same modification is applied only
                    // while the holder is attached to a recycler.
                    if (project.isRawPdf) {
                        loadPdfPage(this@ExportActivity, project, position, this@ViewHolder, null, false) { creator, _ ->
                            recycler?.let { modification(it, creator) }
                        }
                    } else {
                        // A failed load, for a page that is not pending and still bound here,
                        // checks the connection. If connected, the page the editor opened tries
                        // "argPreviewUrl" instead. The server is then pinged with the 1-based page
                        // number (position 2 pings page 3), and the status line shows either
                        // generating or a connection hint.
                        loadImageUrl(url, ivPage, this@ViewHolder, modification) { _, success ->
                            if (!success && !pendingPreviewIds.contains(item.id) && currentPosition == position) {
                                checkInternetConnection(recycler?.hostActivity) { connected ->
                                    recycler?.hostActivity?.let { editor ->
                                        if (position == currentPosition) {
                                            if (position == editor.intent.getIntExtra("argEditorCurrentPage", 0) - 1 && connected) {
                                                val previewUrl = editor.intent.getStringExtra("argPreviewUrl")
                                                if (!previewUrl.isNullOrEmpty())
                                                    loadImageUrl(previewUrl, ivPage, this@ViewHolder, modification)
                                            }

                                            if (editor is ExportActivity)
                                                editor.project.pingMissing(editor, position.inc(), item, "/877/")

                                            tvStatus.setTextResource(
                                                if (connected) R.string.generating_design_preview else R.string.please_check_your_connection
                                            )
                                            tvStatus.fadeIn()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun onUnbindItem(position: Int, item: Page) {
            // Cancels that page's pings with the same 1-based number and path that bind used.
            project.cancelPings(position.inc(), item, "/877/")
        }
    }

    /**
     * Checks whether the page index is in the selection.
     */
    override fun isPositionHighlighted(position: Int) = position in selectedPages

    override fun toggleItemSelection(position: Int, v: View) {
        // Never deselect the only item
        if (project.pages.size == 1 && selectedPages.size == 1)
            return

        // remove returns false when the index is absent, so the call toggles it. For example,
        // [0,2] toggling 2 gives [0], and toggling 1 then gives [0,1].
        if (!selectedPages.remove(position))
            selectedPages.add(position)

        notifyItemChanged(position)

        notifyPagesSelected()

        updateSelectAllBox(false)
    }

    /** Lists the pages again through [setItems], which also makes the overview and options panels. */
    override fun reloadItems() = setItems(getCache())

    /**
     * Fragments restored after recreation are found by tag first, so they are never added twice.
     */
    override fun setItems(items: Collection<Page>?) {
        super.setItems(items)
        scrollToDefaultIndex()

        if (overviewFragment == null) {
            if (project.pages.size > 1)
                overviewFragment = supportFragmentManager.findFragmentByTag("EXPORT_OVERVIEW") as? ScreenFragment
        }

        if (optionsFragment == null)
            optionsFragment = supportFragmentManager.findFragmentByTag("EXPORT_OPTIONS") as? ScreenFragment

        // Missing fragments are created with a copy of the selection taken when they run. The
        // overview gets the project cache key and the editor's page index. The options get the
        // key, the flow ordinal, the restrictions if they are loaded and the overview as their
        // result target.
        if ((overviewFragment == null && project.pages.size > 1) || optionsFragment == null) {
            // Once started: before that showFragment keeps only the last screen asked for (doWhenRunning), and the
            // options report to the overview, which must be there.
            lifecycleScope.launchWhenStarted {
                val selection = ArrayList(selectedPages)

                if (overviewFragment == null && project.pages.size > 1) {
                    val fragment = Screen.EXPORT_OVERVIEW.create()
                    fragment.withArgs(
                        "argProject" to project.getCacheKey(),
                        "index" to index
                    )
                    overviewFragment = fragment
                    overviewFragment!!.args.putIntegerArrayList("item", selection)
                    showFragment(overviewFragment!!, R.id.overviewContainer)
                }

                if (optionsFragment == null) {
                    val fragment = Screen.EXPORT_OPTIONS.create()
                    fragment.withArgs(
                        "argProject" to project.getCacheKey(),
                        "argExportFlow" to exportFlow.ordinal
                    )
                    fragment.setTargetFragment(optionsFragmentResultTarget)
                    optionsFragment = fragment
                    restrictions?.let {
                        optionsFragment!!.args.putString("argRestrictions", it.toString())
                    }
                    optionsFragment!!.args.putIntegerArrayList("item", selection)

                    showFragment(optionsFragment!!, R.id.optionsContainer)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result for request 9001 is passed back to the caller and this screen closes.
        if (requestCode == 9001) {
            setResult(resultCode, data)

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.readProject() ?: Project()
        exportFlow = ExportFlow.values()[intent.getIntExtra("argExportFlow", exportFlow.ordinal)]

        // Precedence: saved state, then the intent, then null for a template-linked project
        // (fetched later), and otherwise an empty object meaning no restrictions.
        restrictions = when {
            savedInstanceState != null && savedInstanceState.containsKey("argRestrictions") -> JSONObject(savedInstanceState.getString("argRestrictions")!!)
            intent.hasExtra("argRestrictions") -> JSONObject(intent.getStringExtra("argRestrictions")!!)
            project.isTemplateLinked() -> null
            else -> JSONObject()
        }

        // Precedence: a single-page project always selects page 0. Then come saved state, the
        // intent's "item" list and the editor's page, which is scrolled to only on a fresh start.
        // Download, print and raw PDFs in the PDF editor select every page; otherwise nothing is
        // selected.
        if (project.pages.size == 1) {
            selectedPages.add(0)
        } else if (savedInstanceState != null && savedInstanceState.containsKey("item")) {
            selectedPages = savedInstanceState.getIntegerArrayList("item")!!
        } else if (intent.hasExtra("item")) {
            selectedPages = intent.getIntegerArrayListExtra("item")!!
        } else if (index > -1) {
            selectedPages.add(index)

            if (savedInstanceState == null)
                defaultIndex = index
        } else if (exportFlow == ExportFlow.DOWNLOAD || exportFlow == ExportFlow.PRINT ||
            (project.isRawPdf && isPdfEditorEnabled())
        ) {
            selectedPages.addAll(project.pages.indices)
        }

        // project, exportFlow, restrictions and the selection are set before super.onCreate because the
        // base setup can call needsNetworkRefresh, menuResource and setupViews, which all read them.
        super.onCreate(savedInstanceState)

        logDebug("Export onCreate")

        // Designs show no title because their name is in the editable field.
        title = if (project.isDesign()) {
            null
        } else {
            project.title
        }

        // Closes the screen when the project has no encoded id, or is incomplete and has no pages.
        if (project.getEncodedId().isEmpty() || (project.isIncomplete() && project.pages.isEmpty()))
            finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val r = super.onCreateOptionsMenu(menu)

        (menu.findItem(R.id.checkbox)?.actionView as? CheckBox)?.let { box ->
            export.checkBox.selectAll.set(box)

            selectAllBox = box

            box.setPaddingHorizontal(8f.dpAsPx.toInt())
            box.Toast(android.R.string.selectAll)
            updateSelectAllBox(true)
        }

        return r
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPagesSelected" -> {
                // A value equal to this activity's hashCode marks a selection sent up by a
                // fragment. The list copies it, redraws the changed pages and updates the box.
                if (event.value == hashCode()) {
                    @Suppress("UNCHECKED_CAST")
                    val pages = event.payload as MutableList<Int>
                    val previousSelection = selectedPages
                    selectedPages = pages.toMutableList()

                    for (pageIndex in pages.symmetricDifference(previousSelection))
                        notifyItemChanged(pageIndex)

                    updateSelectAllBox(false)

                    // secondaryPayload holds the sender's hashCode. A change from the overview
                    // goes to the options, and anything else goes to the overview.
                    val senderHashCode = event.secondaryPayload as Int

                    // Forward the selection to the fragment that did not send it
                    val other = if (senderHashCode == overviewFragment?.hashCode()) optionsFragment else overviewFragment

                    other?.let {
                        Event(
                            "cmdPagesSelected",
                            value = it.hashCode(),
                            payload = selectedPages
                        ).postDelayed(0L)
                    }
                }
            }
            "cmdExecuteAction" -> {
                if (event.value == hashCode()) {
                    // Clearing focus runs the name field's focus listener right away. That
                    // listener may start a rename and set isRenaming before isIdle is checked, so
                    // the action then waits.
                    findViewById<TextInputEditText>(R.id.etProjectName).clearFocus()

                    if (isIdle()) {
                        optionsFragment?.let {
                            Event("cmdExecuteAction", value = it.hashCode(), payload = event.payload).postDelayed(0L)
                        }
                    } else {
                        pendingAction2 = {
                            optionsFragment?.let {
                                Event("cmdExecuteAction", value = it.hashCode(), payload = event.payload).postDelayed(0L)
                            }
                        }
                    }
                }
            }
            "cmdUpdateProject" -> {
                // Matches by Project equality, updates the "argProject" extra with the new cache
                // key and lists the pages only when nothing remains to fetch.
                if (project == event.project) {
                    project = event.project!!

                    intent?.putExtra("argProject", project.getCacheKey())

                    if (!needsNetworkRefresh())
                        reloadItems()
                }
            }
            "cmdGotOpenedPdf" -> {
                if (event.project == project && event.value == hashCode())
                    project = event.project!!
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The text field carries the project's encoded id and the delay field the page id.
                // flag == false marks that page's preview as pending, and the page is redrawn.
                if (event.text == project.getEncodedId()) {
                    items.firstOrNull { p -> event.delay == p.id }?.let { page ->
                        if (event.flag == false)
                            pendingPreviewIds += page.id

                        updateItem(page)
                    }
                }
            }
            else -> defaultOnEventMainThread(event)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        if (!isLandscape) {
            // Elevation appears once the bar has scrolled more than 4 px: an offset of -5 gives
            // elevation and -4 gives 0.
            topBar?.elevation = if (verticalOffset < -4)
                appBarElevation()
            else
                0f
        }
    }

    override fun onPause() {
        // Drops a waiting action so it does not run after the screen is left.
        pendingAction2 = null

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A copy of the selection and the restrictions string are saved, and onCreate reads them
        // back before its other sources.
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
        restrictions?.let { outState.putString("argRestrictions", it.toString()) }
    }

    override fun setupRecycler(savedInstanceState: Bundle?) {
        // With no view cache, every page scrolled back into view binds again, and onUnbindItem
        // cancels the pings of pages leaving the view. The horizontal orientation is set after the
        // base setup has created the layout manager.
        recyclerView.setItemViewCacheSize(0)
        super.setupRecycler(savedInstanceState)
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }
}
