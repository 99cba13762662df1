/*
 * An abstract grid screen that lists a user's projects (designs, PDFs and video projects), with ad
 * rows mixed in and animated previews that play while rows are visible. Pages of JSON reach
 * insertProjects, which has the subclass's parseProject build each project. The results are merged
 * into the list and mirrored, without ads, into Cache.cachedProjects under dataKey, which onResume
 * reads back. Taps on a cell lead to viewing, editing, pages or the options dialog; the options
 * first load the template's restrictions into restrictionsByProject. The pending fields carry a
 * project across permission request 9001 to onRequestPermissionsResult, and onEventMainThread
 * keeps rows and pending state in step with project events.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.LongSparseArray
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.withArgs
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.fragments.AnimatedPreviewAttachStateListener
import com.dorderio.app.fragments.AnimatedPreviewScrollListener
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Ad
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cacheProjects
import com.dorderio.app.model.getCompanies
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.isRecoverable
import com.dorderio.app.model.Folder
import com.dorderio.app.model.addProject
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.showCreateDesignError
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userNeedsToGoOnline
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.isPremium as IS_PREMIUM
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.adsDisabled
import com.dorderio.app.utilities.exportProject
import com.dorderio.app.utilities.fetchWithRefresh
import com.dorderio.app.utilities.handleCommonEvent
import com.dorderio.app.activity.main.onEventMainThread as executeAction
import com.dorderio.app.utilities.hasAssetsInBrandKit
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.hasPrintPermission
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isFunctionEnabled
import com.dorderio.app.utilities.isOnline
import com.dorderio.app.utilities.isTrialOver
import com.dorderio.app.utilities.parseInto
import com.dorderio.app.utilities.showDownloadedNotice
import com.dorderio.app.utilities.pickFromBrandKit
import com.dorderio.app.utilities.runIfOnlineForFragment
import com.dorderio.app.utilities.showUpgradeFlow
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.prefs
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.setOnApplyNavigationBarInset
import com.dorderio.core.base.string
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.args
import com.dorderio.core.util.decapitalize
import com.dorderio.core.util.hasNoConnection
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.log
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.putHashCode
import com.dorderio.core.util.requestPermissionsIfNeeded
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.dynamic.VideoEditorActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Subclasses supply screen and parseProject. Both PaginatedRecyclerScreenFragment and
 * AnimatedPreview declare view-holder lookups, so the AnimatedPreview versions are picked
 * explicitly.
 */
abstract class Projects : PaginatedRecyclerScreenFragment<ProjectItem>(), OurAdList<ProjectItem>, AnimatedPreview<ProjectItem>, ProjectViewHolder.SelectionListener {
    /**
     * Needed because two supertypes give a default getHolderFor; without this override Kotlin
     * would not know which default to use.
     */
    override fun getHolderFor(item: ProjectItem): RecyclerViewHolder<ProjectItem>? = super<AnimatedPreview>.getHolderFor(item)
    override fun getViewHolder(item: ProjectItem): AnimatedPreview.ViewHolder<ProjectItem>? = super<AnimatedPreview>.getViewHolder(item)

    companion object {
        // Size of the first page, passed to setItemsPerPage when the screen is created.
        private const val initialCount = 20
    }

    val config = Dorderio.configRepository
    open val screenForAnalytics = "feed"
    /**
     * Template permissions keyed by template id. They are filled by the fetch in
     * onProjectMorePress and by cmdRestrictionsLoaded events, and read when viewing, exporting or
     * showing options.
     */
    val restrictionsByProject = LongSparseArray<JSONObject>()
    /**
     * Filled only from cmdRestrictedTemplateLoaded events, keyed by the template's id.
     */
    val restrictedTemplates = LongSparseArray<RestrictedTemplate>()
    final override var adIndex = -1
    /**
     * Backed by a ConcurrentHashMap so the set can be read while it is toggled; onProjectSelected
     * adds or removes an item and isSelected reads it.
     */
    val selection: MutableSet<ProjectItem> = Collections.newSetFromMap<ProjectItem>(ConcurrentHashMap())

    /**
     * The project an action is waiting on: the options dialog, a permission answer or a save.
     * Events swap in the newer copy when the same project changes, and the request-9001 answer
     * clears it.
     */
    var pendingProject: ProjectItem? = null
    /**
     * Read only when the storage permission answer arrives, to run the export that asked for it.
     */
    var pendingExportFormat: ExportFormat? = null
    var useInEditorAfterUpload = false
    var pendingUserPdfs = false
    /**
     * The andShare flag of a video save that waited for permission, passed back to
     * saveVideoProject afterwards.
     */
    private var pendingSaveOption = false
    var brandKitContext: BrandKitContext? = null
    /**
     * Set only when the screen is opened with a brand kit context, and handed to
     * VideoProject.save; otherwise it stays 0.
     */
    private var folderId = 0L
    var isYouTube = false
    /**
     * Set by markStopped and read through isStopped.
     */
    private var wasStopped = false

    /**
     * The editor opens at once in the usual case. Inside a brand kit flow or the YouTube flow, the
     * user first confirms in an alert, and OK then opens the project with no result callback.
     */
    fun askUserToEditOrAdd(project: VideoProject) {
        if (brandKitContext == null && !isYouTube)
            openVideoProject(project, null)
        else
            alertCompat(R.string.edit_your_videos_for_free_using_our_video_editor, null) {
                positiveButton(android.R.string.ok) { openVideoProject(project) }
            }.showAlert()
    }

    fun isOnlineNow(): Boolean = isOnline()

    final override val spanCount: Int get() = defaultNumColumns

    fun isAdAt(i: Int, project: ProjectItem) = false

    open fun hasExtraBottomPadding() = false

    /**
     * After the base class inserts the rows, the whole non-ad list is written back to the cache.
     * This keeps Cache.cachedProjects equal to what is shown, without ad rows.
     */
    final override fun addItems(position: Int, items: Collection<ProjectItem>) {
        super<PaginatedRecyclerScreenFragment>.addItems(position, items)
        cacheProjects(this.dataKey, nonAdProjects.filterIsInstance<Project>().toMutableList())
    }

    @Suppress("UNCHECKED_CAST")
    fun ProjectItem.findProjectViewHolder() = getHolderFor(this) as? ProjectViewHolder<Projects>

    override val selectionMode: ProjectViewHolder.SelectionMode
        get() = ProjectViewHolder.SelectionMode.NONE

    /**
     * A folder view may load more pages while online, even when the base class would stop.
     */
    override fun canPaginate(): Boolean = super.canPaginate() || isFolderView && isOnlineNow()

    /**
     * Video projects open in the video editor, or take in a pending media URI; designs need a
     * connection before pressOnProject runs.
     */
    final override fun openProject(project: ProjectItem) {
        if (project is VideoProject) {
            @Suppress("NAME_SHADOWING") val arguments = arguments

            // The screen was opened to add a picked file (argAddUriToVideoProject) to whichever
            // video project the user taps.
            if (arguments != null && arguments.containsKey("argAddUriToVideoProject")) {
                // As a sticker, the project opens only if its row is on screen (it has a view
                // holder); the URI key is still removed below.
                if (args.getBoolean("argAsSticker")) {
                    if (project.findProjectViewHolder() != null)
                        openVideoProject(project, null)
                } else {
                    // Progress stays up while addVideoOrImage copies the file; its callbacks take
                    // over from here.
                    setMainProgressVisibility(View.VISIBLE)

                    val activity = activity ?: return
                    val uri = args.getString("argAddUriToVideoProject")!!
                    val fromImage = args.getBoolean("argFromImage")
                    val fromGif = args.getBoolean("argFromGif")
                    // Set once a long download or conversion shows its dialog (CellEditPressProgress).
                    val heavyProcessing = Ref.BooleanRef()

                    // The added part opens in the video editor (CellEditPressResult).
                    project.addVideoOrImage(activity, uri, fromImage, fromGif, -1, CellEditPressProgress(heavyProcessing, this), CellEditPressResult(heavyProcessing, this, project))
                }

                // Removed so the next tap opens a project normally instead of adding the same file
                // again.
                args.remove("argAddUriToVideoProject")
            } else if (project.findProjectViewHolder() != null)
                openVideoProject(project, null)
        } else if (project is Project) {
            runIfOnlineForFragment {
                pressOnProject(project, this@Projects)
            }
        }
    }

    /**
     * The loading state stays on while getCompanies returns no company.
     */
    final override fun onLoadingFinished() {
        setLoadingState(getCompanies(this).count() == 0)
    }

    /**
     * An ad row is an empty Project that carries the ad. isAd and getAd recognise it by its
     * non-null ad.
     */
    final override fun insertAd(position: Int, ad: Ad): ProjectItem = Project().apply {
        adPosition = position
        this.ad = ad
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        recyclerView.addOnChildAttachStateChangeListener(AnimatedPreviewAttachStateListener(this))

        // Registers this recycler under a name derived from screen.name, with the spaces removed.
        projects.projectList.set(recyclerView, screen.name.snakeToTitle().decapitalize().replace(" ", ""))
        // The set is shared by all holders, so marks left by another list are dropped before this
        // one binds rows.
        ProjectViewHolder.requestIdsWithoutPreviewUrls.clear()

        // 10dp at the sides and 8dp top and bottom. Inside a DrawerActivity the bottom also clears
        // the bottom navigation, plus 64dp more when hasExtraBottomPadding is true.
        recyclerView.setPadding(
            10f.dpToPx().toInt(),
            8f.dpToPx().toInt(),
            10f.dpToPx().toInt(),
            8f.dpToPx().toInt() + if (activity is DrawerActivity)
                dimen(R.dimen.bottom_navigation_height) + (if (hasExtraBottomPadding()) 64f.dpToPx().toInt() else 0)
            else 0
        )

        // Subclasses receive the navigation bar inset through onBottomInsetChanged, which does
        // nothing here.
        recyclerView.setOnApplyNavigationBarInset {
            onBottomInsetChanged(it.systemWindowInsetBottom)
        }

        // The first request asks for initialCount (20) items.
        setItemsPerPage(1, initialCount)
    }

    fun isGridLayout() = true

    /**
     * Animated previews run only while the screen is visible to the user.
     */
    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser)
            resumeAutoPlayback()
        else
            stopAutoPlayback()
    }

    /**
     * Premium users whose trial is not over get 0. Everyone else gets the stored interval (default
     * 5) times the column count; for example 5 with 2 columns gives 10.
     */
    final override val adInterval: Int get() =
        if (IS_PREMIUM && !isTrialOver) 0
        else prefs(null).getInt("prefsKeyProjectsAdRowInterval", 5) * defaultNumColumns

    override fun isRefreshable() = true

    /**
     * The PDF list screen opens on the back stack with the MERGE_PDF action for this project; it
     * is reached from the storage permission answer when pendingUserPdfs is set.
     */
    open fun showMergePdfScreen(project: Project) {
        toolbarActivity?.let { toolbar ->
            val fragment = Screen.USER_PDFS.create()
            fragment.withArgs(
                "argProject" to project.getCacheKey(),
                "argPdfConvertAction" to PdfConvertService.Action.MERGE_PDF.ordinal
            )
            toolbar.showFragment(fragment, R.id.container, addToBackStack = true)
        }
    }

    fun onProjectBound(item: ProjectItem) {}

    fun onListChanged() {}

    /**
     * True only for users who are not premium, or whose trial is over, and whose stored ad
     * preference (default on) is on.
     */
    override val isAdsActive: Boolean get() {
        if (!IS_PREMIUM || isTrialOver) {
            if (prefs(null).getBoolean("prefsKeyProjectsAdsEnabled", true))
                return true
        }

        return false
    }

    final override fun isAdPosition(position: Int) = isAd(items[position])

    /**
     * On a refresh every parsed project is kept. When appending, updateItem first tries to update
     * a matching row in place, and only projects it could not match are kept as new. A null from
     * parseProject is not kept.
     */
    open fun insertProjects(refresh: Boolean, dataKey: String, array: JSONArray?) {
        if (array != null) {
            val list = ArrayList<Project>()

            array.parseInto(list) { joProject ->
                val project = parseProject(dataKey, joProject)

                when {
                    project == null -> null
                    refresh -> project
                    !updateItem(project, ProjectItemMatcher(project)) -> project
                    else -> null
                }
            }

            if (refresh) {
                // A refresh starts pagination over for this key and replaces the cached list
                // outright.
                resetPagination(dataKey)
                cacheProjects(dataKey, list.toMutableList())

                // The response may belong to another key than the one shown now; then only the
                // cache changes and the visible list is left alone.
                if (dataKey == this.dataKey)
                    addAllItems(list)
            } else {
                // When appending, the cache grows only if a list for this key already exists.
                val cached = Cache.cachedProjects[dataKey] as MutableList<Project>?

                if (cached != null) {
                    cached.addAll(list)
                    cacheProjects(dataKey, cached)
                }

                if (dataKey == this.dataKey)
                    // False marks this as a later page for the ad placement.
                    addAll(withAds(list, false))
            }
        }

        // The refresh indicator ends in every case, but only the key on screen is marked as
        // loaded.
        refreshFinished()

        if (dataKey == this.dataKey)
            setDataLoaded(true)
    }

    /**
     * Options need the template's permissions. Video projects go straight to the options, a design
     * not linked to a template uses an empty object, and a linked template with nothing cached is
     * fetched first.
     */
    fun onProjectMorePress(project: ProjectItem) {
        if (project !is Project) {
            showProjectOptions(project, null)
            return
        }

        val restrictions = if (project.isTemplateLinked) restrictionsByProject[project.template] else JSONObject()

        if (restrictions == null) {
            setMainProgressVisibility(View.VISIBLE)

            activity?.lifecycleScope?.launchOnMain {
                val response = repository.request(
                    "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(activeCompanyId, project.template),
                    baseUrl = ServerConfig.apiUrl()
                )
                // Anything other than a JSON object counts as a failed load: the progress is
                // hidden and the error shown.
                val data = response.data as? JSONObject

                if (data == null) {
                    setMainProgressVisibility(View.GONE)
                    showLoadError()
                    return@launchOnMain
                }

                // Stored before the config check, so the next press on a project with this
                // template skips the request.
                restrictionsByProject.put(project.template, data)

                if (config.isAllowed()) {
                    // The fragment may have left its activity while the request ran, so the dialog
                    // is shown only if an activity is still there.
                    if (activity != null)
                        showProjectOptions(project, data)
                } else {
                    setMainProgressVisibility(View.GONE)
                    showLoadError()
                }
            }
        } else {
            setMainProgressVisibility(View.VISIBLE)

            activity?.lifecycleScope?.launchOnMain {
                // With restrictions cached, the options are refused only when the config does not
                // allow it and there is also no connection.
                if (!config.isAllowed() && hasNoConnection(activity)) {
                    setMainProgressVisibility(View.GONE)
                    showLoadError()
                    return@launchOnMain
                }

                if (activity != null)
                    showProjectOptions(project, restrictions)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    open val cachedProjects: List<ProjectItem>
        get() = Cache.cachedProjects[this.dataKey] as List<ProjectItem>? ?: emptyList()

    open fun onBottomInsetChanged(bottomInset: Int) {}

    final override fun getAd(item: ProjectItem): Ad? = item.adOrNull()

    final override fun findAd(item: ProjectItem): Ad? = getAd(item)

    /** Whether the row [item] stands for an ad rather than a project. */
    fun isAd(item: ProjectItem) = getAd(item) != null

    /** Takes every ad row out of the list. */
    final override fun clearAds() {
        // removeAll reports whether anything was removed, so the adapter is told only when an ad
        // row actually left.
        if (items.removeAll { isAd(it) })
            notifyDataSetChanged()
    }

    /** The position of the project [item] in the list; -1 for an ad row or an item not in the list. */
    final override fun indexOfItem(item: ProjectItem): Int = if (isAd(item)) -1 else items.indexOf(item)

    /**
     * Only in the brand kit upload flow, and with assets present and the assets_manage permission,
     * does the picker open and onResult receive its intent. Otherwise the video editor opens and
     * onResult is not called.
     */
    fun openVideoProject(project: VideoProject, onResult: ((Intent) -> Unit)? = null) {
        if (useInEditorAfterUpload && brandKitContext != null && hasAssetsInBrandKit && hasPermission("assets_manage")) {
            activity?.pickFromBrandKit(true, brandKitContext!!) { intent ->
                onResult?.invoke(intent)
            }
            return
        }

        openVideoEditor(project)
    }

    /** Opens the video editor on [project]; [modify] adds to the extras it is started with. */
    fun openVideoEditor(project: VideoProject, modify: (Intent.() -> Unit)? = null) {
        val activity = activity ?: return
        // The editor finds its project by argProjectId; saveAfterPurchase reads the same extra
        // back.
        val intent = AnkoInternals.createIntent(activity, VideoEditorActivity::class.java, arrayOf("argProjectId" to project.id))
        modify?.invoke(intent)
        startActivity(intent)
    }

    fun isSelected(item: ProjectItem) = selection.contains(item)

    /**
     * The layout choice must match createViewHolder: ad rows get the ad layout, and types 0 and 1
     * get the project layouts.
     */
    override fun getItemLayoutId(viewType: Int) = when {
        isAdViewType(viewType) -> R.layout.item_our_ad_project
        // View type 1 is a video project and 0 a regular one, matching getItemViewType; -1 is the
        // pagination row and -2 the header row, whose lists give its layout.
        viewType != -2 && viewType != -1 -> if (viewType == 1) R.layout.item_project_video else R.layout.item_project
        else -> {
            super<PaginatedRecyclerScreenFragment>.getItemLayoutId(viewType)
            R.layout.progress_pagination
        }
    }

    /**
     * Without screen keys in the cache, they are fetched first and the list refresh runs in the
     * callback.
     */
    override fun onRefresh() {
        if (Cache.cachedScreenKeys != null)
            super<PaginatedRecyclerScreenFragment>.onRefresh()
        else
            activity?.fetchWithRefresh(false) { super<PaginatedRecyclerScreenFragment>.onRefresh() }
    }

    /**
     * Playback stops first so no preview keeps playing in a row that is being removed.
     */
    override fun remove(position: Int): ProjectItem? {
        stopAutoPlayback()
        return addOrRemove(position, null)
    }

    /**
     * Ad rows and video projects go through openProject. Designs that need a reload are refreshed
     * and then pressed again. PDFs load their pages first, and everything else opens in the
     * viewer.
     */
    fun onProjectViewPress(project: ProjectItem) {
        if (project !is Project) {
            openProject(project)
        } else if (!project.isPdf && project.needsReload) {
            setMainProgressVisibility(View.VISIBLE)

            // On success the updated copy is stored and pressed again; on failure the error is
            // shown.
            project.refresh(activity, true) { updated ->
                setMainProgressVisibility(View.GONE)

                if (updated != null) {
                    updateProject(activity, updated)
                    onProjectViewPress(updated)
                } else {
                    showLoadError()
                }
            }
        } else {
            project.withPdfPages { loaded ->
                if (loaded.isPdf) {
                    // The online state is read once and handed to cellViewPressRest; the progress
                    // is shown only when online.
                    val online = isOnline()

                    if (online)
                        setMainProgressVisibility(View.VISIBLE)

                    lifecycleScope.launchOnMain { cellViewPressRest(loaded, online) }
                } else {
                    val cacheKey = loaded.getCacheKey()
                    // Projects whose template has no cached permissions open with an empty object.
                    val restrictions = restrictionsByProject[loaded.template] ?: JSONObject()
                    val intent = activity?.let {
                        AnkoInternals.createIntent(it, ViewerActivity::class.java, "argProject" to cacheKey, "argRestrictions" to restrictions.toString())
                    }

                    if (intent != null)
                        startActivity(intent)
                }
            }
        }
    }

    fun onAdClicked() {
        goPremium("list ad")
    }

    /**
     * The paid parts of a video were paid for on the way back from the editor ([result] names the
     * project by "argProjectId", as openVideoEditor starts it): that project is saved, shared when
     * [andShare].
     */
    private fun saveAfterPurchase(result: Intent, andShare: Boolean) {
        val projectId = result.getStringExtra("argProjectId") ?: return
        val project = VideoProject.allProjects.firstOrNull { it.id == projectId } ?: return
        saveVideoProject(project, andShare)
    }

    /**
     * The export screen started from here ([startExport], request 9001) came back OK: the file it
     * was allowed to save is being downloaded, so the user is told where to find it.
     */
    private fun onDownloadsPermissionGranted(activity: ToolbarActivity) {
        activity.showDownloadedNotice()
    }

    /** The upgrade flow, opened for [reason] (e.g. a tap on a list ad). */
    private fun goPremium(reason: String) {
        context?.showUpgradeFlow(reason)
    }

    /**
     * Width and height are passed on in the same order, w then h.
     */
    fun createProjectAt(url: String, name: String?, w: Double, h: Double) {
        createCustomFormatProject(w, h, url, name)
    }

    /**
     * A new design of [width] x [height] px (a custom format, in the current folder), made on the
     * server as createDesignFromImage makes one: it joins the list as [name] (when given) and the
     * editor opens on it with the image at [url] as its preview.
     */
    private fun createCustomFormatProject(width: Double, height: Double, url: String, name: String?) {
        lifecycleScope.launch {
            // Read once, so the request, addProject and the editor's argFolderId all use the same
            // folder.
            val folderId = Folder.currentFolderId
            // Sizes are rounded to whole pixels; for example 1080.4 x 1919.6 becomes 1080 x 1920.
            val joParams = JSONObject().put(
                "custom_format", JSONObject()
                    .put("width", width.roundToInt())
                    .put("height", height.roundToInt())
                    .put("unit", "px")
            )
            // A folder id of 0 sends no folder, so the design is created outside any folder.
            if (folderId != 0L)
                joParams.put("folder", folderId)

            setMainProgressVisibility(View.VISIBLE)
            val response = Dorderio.repository.request(
                "brand/companies/%s/designs".format(activeCompanyIdString),
                joParams.toRequestBody(),
                ServerConfig.baseUrl
            )
            setMainProgressVisibility(View.GONE)

            val json = response.result as? JSONObject
            // Only 201 with a JSON body counts as created; any other answer goes to the error
            // branch.
            if (response.code == 201 && json != null) {
                val encodedId = json.getString("encoded_id")
                val project = json.toProject(7, 2)?.apply {
                    // Marked as created without being opened before it joins the list, and renamed
                    // when a name was given.
                    markCreatedWithoutOpening()
                    if (name != null) this.name = name
                }

                if (project != null)
                    addProject(activity, project, folderId, true)

                // Any open editor is torn down before the new one starts.
                Event("cmdDestroyEditor").postDelayed(0L)
                activity?.let {
                    startActivity(AnkoInternals.createIntent(it, DesignEditorActivity::class.java,
                        "argProjectId" to encodedId,
                        "argProject" to project?.getCacheKey(),
                        "argFolderId" to folderId,
                        "argPreviewUrl" to url))
                }
            } else if (!userNeedsToGoOnline(activity)) {
                showCreateDesignError(this@Projects, response.isRecoverable, "create_project_${response.code}")
            }
        }
    }

    fun ProjectItem.adOrNull(): Ad? = ad

    /** The pages of [project]: the page order screen, or editing/viewing for what has no pages to order ([CellPagesPressHandler]). */
    private suspend fun showPagesFor(project: ProjectItem) = CellPagesPressHandler(project, this)()

    /** A tap on a design in the list opens it for editing ([CellEditPressOpenEditor]; raw PDFs through the PDF import). */
    private fun pressOnProject(project: Project, projects: Projects) {
        // Runs on the scope of the projects fragment passed in, so it ends with that fragment's
        // lifecycle.
        projects.lifecycleScope.launchOnMain { CellEditPressOpenEditor(project, projects)() }
    }

    open fun onProjectPagesPress(project: ProjectItem) {
        lifecycleScope.launchOnMain {
            showPagesFor(project)
        }
    }

    /**
     * A video with paid parts that carry a purchase goes through openVideoProject, and on its
     * result is saved by saveAfterPurchase. Otherwise the storage permission is needed first.
     */
    fun saveVideoProject(project: VideoProject, andShare: Boolean = false, context: BrandKitContext? = null, uploadToYouTube: Boolean = false) {
        if (project.parts.any { it.paid && it.purchaseJson != null }) {
            openVideoProject(project) { result ->
                saveAfterPurchase(result, andShare)
            }
            return
        }

        // If the permission request has to wait, only the project and andShare are kept. The later
        // call from onRequestPermissionsResult uses the default context and YouTube flag.
        if (requestPermissionsIfNeeded(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 9001)) {
            val activity = activity ?: return
            project.save(activity, andShare, context, folderId, publishToYouTube = uploadToYouTube)
        } else {
            pendingProject = project
            pendingSaveOption = andShare
        }
    }

    /** The view type of ad rows ([getItemViewType]). */
    fun isAdViewType(viewType: Int) = viewType == 100

    /**
     * Types: -2 for the leading row, 1 for videos, 100 for ads and 0 for designs.
     */
    final override fun getItemViewType(position: Int): Int {
        // The row in front of the items (UserProjects' folders row) comes with a negative position.
        if (position < 0) return -2

        val item = items[position]

        // Videos are checked first. Ad rows are Project instances, so they never get type 1.
        return when {
            item is VideoProject -> 1
            isAdPosition(position) -> 100
            else -> 0
        }
    }

    /**
     * Returns the throwable that was caught, or null. CancellationException is rethrown so a
     * cancelled coroutine still stops.
     */
    fun showProjectOptions(project: ProjectItem, restrictions: JSONObject?): Throwable? {
        var error: Throwable? = null

        try {
            // A business design without a loaded print product has it fetched first, and the
            // method then runs again; once printProduct is set this branch is skipped, which
            // ends the recursion.
            if (project is Project && project.isDesign && project.printProduct == null && isBusinessAccount &&
                isFunctionEnabled("function_print_file", restrictions) && hasPrintPermission(restrictions)
            ) {
                // The design is fetched; once loadPrintProduct fills printProduct, the same
                // options are shown again.
                FirestarterK(lifecycleScope, "brand/designs/%s".format(project.projectId), baseUrl = ServerConfig.apiUrl()) {
                    project.loadPrintProduct(it)
                    showProjectOptions(project, restrictions)
                }
            } else {
                setMainProgressVisibility(View.GONE)

                // Stored so the dialog's actions, and any permission request they start, know
                // which project they apply to.
                pendingProject = project

                if (project is Project) {
                    toolbarActivity?.let { toolbar ->
                        val fragment = DialogScreen.PROJECT_OPTIONS.create()
                        fragment.withArgs("argProject" to project.getCacheKey())
                        // This fragment's hashCode travels with the dialog; cmdExecuteAction
                        // events come back with it in event.value, and only the matching list runs
                        // the action.
                        fragment.putHashCode(hashCode().toLong())

                        if (restrictions != null)
                            fragment.args.putString("argRestrictions", restrictions.toString())

                        toolbar.showDialogFragment(fragment, false)
                    }
                } else if (project is VideoProject) {
                    toolbarActivity?.let { toolbar ->
                        val fragment = DialogScreen.VIDEO_OPTIONS.create()
                        fragment.withArgs("argProject" to project.getCacheKey())
                        fragment.putHashCode(hashCode().toLong())
                        toolbar.showDialogFragment(fragment, false)
                    }
                }
            }
        } catch (t: Throwable) {
            error = t

            if (t is CancellationException)
                throw t

            log(6, t)
        }

        return error
    }

    /**
     * When favoriting, the project goes to the top. For example, with [ad, A, B], favoriting B
     * gives [ad, B, A]. Otherwise only the matching row is updated.
     */
    open fun updateOrInsertProject(project: ProjectItem, isFavoriting: Boolean) {
        if (isFavoriting) {
            val first = items.firstOrNull()
            var position = 0

            if (first != null && isAd(first))
                position = 1

            // The item (matched by equality) is moved to position (0, or 1 after a leading ad), or
            // inserted there when not in the list, and that row is then redrawn.
            if (!replace(project, position, ProjectEqualsOnMove(project)))
                add(position, project)
            notifyItemChanged(position)
        } else
            updateItem(project, ProjectEqualsOnUpdate(project))
    }

    /**
     * Ad rows are placed by the OurAdList defaults; isFirstPage tells them whether this is the
     * first page or a later one.
     */
    fun withAds(items: Collection<ProjectItem>, isFirstPage: Boolean): Collection<ProjectItem> =
        OurAdList.OurAdListDefaults.setItemsWithAds(this, items, isFirstPage)

    override fun getSelectionIndex(position: Int): Int? = null

    /** A tap on a read-only list picks [item]: it is added to or taken out of the selection. */
    override fun onProjectSelected(item: ProjectItem) {
        // A toggle: when remove finds nothing, the item was not selected, so it is added. The row
        // is redrawn either way.
        if (!selection.remove(item))
            selection.add(item)

        updateItem(item)
    }

    /** The more button of a cell: the project's options ([onProjectMorePress]). */
    override fun onProjectMenu(item: ProjectItem) = onProjectMorePress(item)

    /** A raw PDF of the PDF app opens in the viewer, as a press on its preview does ([onProjectViewPress]). */
    override fun openOfflineProject(project: ProjectItem) = onProjectViewPress(project)

    /** Whether the list takes the tap on the cell at [itemIndex] itself instead of opening [project]; none does here. */
    override fun canOpenProject(itemIndex: Int, project: ProjectItem): Boolean = false

    /**
     * Non-PDF projects run block at once. A PDF needs its row's holder to load page details, so a
     * PDF whose row is not bound never runs block.
     */
    fun Project.withPdfPages(block: (Project) -> Unit) {
        if (isPdf)
            findProjectViewHolder()?.withProjectDetails(this, true, true, PdfPagesAction(block))
        else
            block(this)
    }

    /**
     * A full list is treated as the first page for ads, and the cache is then rewritten without
     * the ad rows.
     */
    override fun addAllItems(items: Collection<ProjectItem>?) {
        super.addAllItems(items?.let { withAds(it, true) })
        cacheProjects(this.dataKey, nonAdProjects.filterIsInstance<Project>().toMutableList())
    }

    /**
     * Only drawer items with list ads get an offset: the stored interval (default 3 here, 5 in
     * adInterval) times the column count, for example 3 x 2 = 6.
     */
    final override val adOffset: Int get() {
        val drawerActivity = activity as? DrawerActivity
        val item = drawerActivity?.currentItem as? DrawerItem

        return if (item != null && item.hasListAds()) {
            val interval = prefs(null).getInt("prefsKeyProjectsAdRowInterval", 3)
            defaultNumColumns * interval
        } else 0
    }

    /**
     * Request 9001 is the export screen started by startExport.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9001 && resultCode == Activity.RESULT_OK)
            toolbarActivity?.let { onDownloadsPermissionGranted(it) }
        // The print order (request 9002) came back with its editor intent: the editor takes the
        // order on to its print review, the proof and the delivery.
        else if (requestCode == 9002 && resultCode == Activity.RESULT_OK && data?.component != null)
            startActivity(data)
    }

    /**
     * argBrandKitContext holds a BrandKitContext ordinal, with -1 or a missing value meaning none;
     * the folder id is read only together with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = arguments?.getInt("argBrandKitContext", -1) ?: -1

        if (context > -1) {
            brandKitContext = BrandKitContext.values()[context]
            folderId = requireArguments().getLong("argFolderId", 0L)
        }

        useInEditorAfterUpload = arguments?.getBoolean("argUseInEditorAfterUploadToBrandKit") == true
        isYouTube = arguments?.getBoolean("argYouTube") == true
    }

    override fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdAddVideoProject",
            "cmdDeleteVideoPart",
            "cmdUpdateVideoPart",
            "cmdUpdateVideoProject",
            "cmdChangeVideoOrder",
            "cmdAddVideoPart" -> {
                // Each of these events carries the VideoProject as its data.
                val videoProject = event.data as VideoProject

                // A pending video is swapped for the newer copy so a later save uses it.
                if ((pendingProject as? VideoProject)?.id == videoProject.id)
                    pendingProject = videoProject

                // Every video change except a plain update moves the project to the top; an update
                // does so only when flag is true.
                updateOrInsertProject(videoProject, event.key != "cmdUpdateVideoProject" || event.flag == true)
            }
            "cmdDeleteProject" -> deleteProject(event.project!!)
            "cmdDeleteVideoProject" -> deleteProject(VideoProject(event.text!!))
            "cmdRestrictionsLoaded" -> {
                (event.data as? JSONObject)?.let {
                    // Stored under the template id sent in longValue.
                    restrictionsByProject.put(event.longValue!!, it)
                }
            }
            "cmdExecuteAction" -> {
                // Only the list whose hashCode went with the options dialog runs the action.
                if (event.value == hashCode())
                    lifecycleScope.launchOnMain { executeAction(event) }
            }
            "cmdRestrictedTemplateLoaded" -> {
                (event.data as? RestrictedTemplate)?.let {
                    restrictedTemplates.put(it.id, it)
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Matches the design whose id equals event.text and, when a page id is given, that
                // also holds that page.
                val pageId = event.longValue
                val item = items.firstOrNull { item ->
                    item is Project && item.projectId.toString() == event.text &&
                            (pageId == null || item.pages.any { it.id == pageId })
                }

                if (item != null) {
                    if (event.flag == false)
                        // flag == false means the on-the-fly JPEG is still missing, so the
                        // project is marked as having no preview URL before the row is redrawn.
                        ProjectViewHolder.requestIdsWithoutPreviewUrls.add((item as Project).projectId)

                    updateItem(item)
                }
            }
            "cmdUpdateProject" -> {
                val project = event.project!!
                val pending = pendingProject as? Project

                // The pending project is replaced when it is this project, or a PDF whose sourceId
                // equals event.text.
                if (pending != null && (pending == project || pending.isPdf && pending.sourceId == event.text))
                    pendingProject = project

                // The project moves to the top only when flag is true; otherwise its row is
                // updated in place.
                updateOrInsertProject(project, event.flag == true)
            }
            else -> {
                // Common events are passed to the toolbar activity only for screens whose name
                // lacks USER; ad events are handled for all screens.
                if (!screen.name.contains("USER"))
                    toolbarActivity?.handleCommonEvent(event)

                OurAdList.OurAdListDefaults.handleEvent(this, event)
            }
        }
    }

    override fun onPause() {
        stopAutoPlayback()
        super.onPause()
    }

    /**
     * A pending design shows the denial toast, the merge screen or the export, depending on which
     * flow asked. A pending video is saved again with its share flag. All pending state is then
     * cleared.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 9001) {
            val pending = pendingProject
            val project = pending as? Project

            if (project != null) {
                if (grantResults.anyDenied())
                    // The app's full name fills the message's placeholder.
                    toast(string(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, string(R.string.app_name_full)))
                else if (pendingUserPdfs)
                    showMergePdfScreen(project)
                else
                    pendingExportFormat?.let { format ->
                        exportProject(project, format, screenForAnalytics)
                    }
            } else {
                val videoProject = pending as? VideoProject

                if (videoProject != null && grantResults.anyDenied())
                    toast(R.string.please_accept_all_the_requested_permissions_to_continue)
                else if (videoProject != null)
                    // The permission is granted now, so saveVideoProject goes on to save.
                    saveVideoProject(videoProject, pendingSaveOption)
            }

            pendingProject = null
            pendingExportFormat = null
            pendingUserPdfs = false
        }
    }

    /**
     * canPaginate is read before super.onResume. When it holds, the cached list is added back and
     * playback is not resumed here; otherwise playback resumes.
     */
    override fun onResume() {
        val refresh = canPaginate()

        super.onResume()

        if (refresh) {
            val cached: Collection<ProjectItem> = cachedProjects

            if (cached.isNotEmpty())
                addAllItems(cached)
        } else
            resumeAutoPlayback()
    }

    fun hasAnimatedPreviews() = true

    fun ProjectItem.adPositionOrDefault(): Int = adPosition ?: -1

    open fun deleteProject(project: ProjectItem) {
        // DeleteProjectFilter picks the rows to remove, and removeAll takes them out.
        removeAll(DeleteProjectFilter(project))
    }

    open fun markStopped() {
        wasStopped = true
    }

    /**
     * Must match getItemLayoutId: the ad holder for type 100, the project holder for 0 and 1, and
     * the base class for -1 and -2.
     */
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<ProjectItem> = when {
        isAdViewType(viewType) -> OurAdList.AdViewHolder(this, v)
        viewType != -2 && viewType != -1 -> ProjectViewHolder(this, v)
        else -> super.createViewHolder(viewType, v)
    }

    /**
     * The export is logged before the activity check, so it is logged even if nothing starts. The
     * result comes back to onActivityResult as request 9001.
     */
    fun startExport(project: ProjectItem, exportFlow: ExportFlow) {
        exportFlow.logExport(screenForAnalytics)

        val intent = activity?.let {
            AnkoInternals.createIntent(
                it,
                ExportActivity::class.java,
                "argExportFlow" to exportFlow.ordinal,
                "argProject" to project.getCacheKey(),
                "text" to screenForAnalytics
            )
        }

        if (project is Project) {
            // Permissions are added only when already cached for the project's template; video
            // projects never get them.
            restrictionsByProject[project.template]?.let {
                intent?.putExtra("argRestrictions", it.toString())
            }
        }

        if (intent == null)
            return

        startActivityForResult(intent, 9001)
    }

    /** The animated preview of a project with an animation; none for other rows. */
    final override fun getVideoUrl(item: ProjectItem): String? {
        val project = item as? Project
        // Only an animated design plays a preview, from its normalised animation URL.
        return if (project != null && project.isAnimated) normalizeUrl(project.animationUrl) else null
    }

    /** The rows whose animated preview is playing (started and not yet stopped). */
    final override val pendingItems: MutableSet<ProjectItem> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Playing means the item is still in pendingItems.
     */
    final override fun isPlaying(item: ProjectItem): Boolean = pendingItems.contains(item)

    /** A row without an animated preview shows its cover: a preview still running on it stops. */
    final override fun onNotPlayable(item: ProjectItem) {
        // remove reports whether the item was playing, so stopPlayback runs only for a preview
        // that was started.
        if (pendingItems.remove(item))
            getViewHolder(item)?.stopPlayback(item)
    }

    open val isStopped: Boolean get() = wasStopped

    open fun getDefaultFolderId() = 0L

    open val isFolderView: Boolean get() = false

    /**
     * Ads show only when isAdsActive holds and ads are not disabled.
     */
    final override val isAdsEnabled: Boolean get() = isAdsActive && !adsDisabled()

    final override fun setupPagination() {
        super.setupPagination()
        // Added after the base class sets up pagination, so scrolling also starts and stops the
        // animated previews.
        recyclerView.addOnScrollListener(AnimatedPreviewScrollListener(this))
    }

    open val nonAdProjects: ArrayList<ProjectItem>
        get() = items.filterNotTo(ArrayList()) { isAd(it) }

    abstract override val screen: Screen

    /**
     * Builds a Project for the given key from one JSON entry; null leaves the entry out of the
     * list.
     */
    abstract fun parseProject(dataKey: String, joProject: JSONObject): Project?
}
