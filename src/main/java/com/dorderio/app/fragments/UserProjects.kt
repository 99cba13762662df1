package com.dorderio.app.fragments

import com.dorderio.core.util.findToolbarActivity
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.PermissionHandler
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.canUseVideoFeatures
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.offerUpgrade
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.toProject
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.editTextDialog
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * The signed-in user's projects (the main projects tab), or another user's when [userId] is
 * overridden. Own projects are kept in folders: the list shows the projects of [folderId], 0 being
 * the top level. Opened with "argScheduleFlow", a tap on a project schedules it for "DATE".
 */
open class UserProjects : Projects(), ActionMode.Callback {

    companion object {
        const val INITIAL_PAGE = 0
    }

    override val screen: Screen
        get() = Screen.USER_PROJECTS

    override val screenForAnalytics: String
        get() = "my projects"

    /** Whose projects are listed. */
    open val userId: String
        get() = currentUserId

    /** The screen whose name keys the cached lists of this screen. */
    open val listScreen: Screen
        get() = Screen.USER_PROJECTS

    /** Whether the list is the signed-in user's own. */
    val isCreator: Boolean
        get() = userId == currentUserId

    /** Opened to pick a project to schedule. */
    val scheduleFlow: Boolean
        get() = arguments?.getBoolean("argScheduleFlow") == true

    /** The time the project picked in the schedule flow is scheduled for. */
    val dateTime: Date?
        get() = arguments?.getSerializable("DATE") as? Date

    open val showVideoProjects: Boolean
        get() = true

    /** Only the user's own projects are kept in folders, and picking one to schedule ignores them. */
    open val usesProjectFolders: Boolean
        get() = isCreator && !scheduleFlow

    /** Whether projects can be selected in an action mode. */
    open val canSelect: Boolean
        get() = false

    /** Whether the add button shows over the list. */
    open val showActionButton: Boolean
        get() = isCreator && !scheduleFlow

    /** The source reported with the exports and imports started here. */
    open val action: String
        get() = if (scheduleFlow) "schedule" else screenForAnalytics

    /** The folder shown; 0 is the top level. */
    var folderId = 0L

    override var searchQuery: String = ""

    var actionMode: ActionMode? = null

    /** Projects of the user's folders, other than the one shown, read from the cached folder lists. */
    val folderProjects = ArrayList<Project>()

    private val listKey: String
        get() = "${listScreen.name.snakeToTitle()}_${userId}_$activeCompanyIdString"

    /** The cache key of the list of [folderId]. */
    fun dataKeyFor(folderId: Long): String =
        if (folderId != 0L && usesProjectFolders) "Folder_${listKey}_$folderId" else listKey

    /** The cache key of the list on screen. */
    val currentDataKey: String
        get() = dataKeyFor(folderId)

    override val dataKey: String
        get() = currentDataKey

    // region Layout
    open fun layoutRes(): Int = R.layout.fragment_list_with_refresh_button

    override fun getLayoutRes(): Int =
        layoutRes()

    /** Space left above the first row of the list. */
    open fun listOffset(): Int = 0

    override fun hasExtraBottomPadding() = showActionButton

    /** The folders row (ProjectFolders) heads the list of the user's own projects. */
    override val hasHeader: Boolean
        get() = usesProjectFolders

    override fun getItemLayoutId(viewType: Int) = if (viewType == -2) R.layout.item_folders else super.getItemLayoutId(viewType)

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<ProjectItem> =
        if (viewType == -2) ProjectFoldersViewHolder(v) else super.createViewHolder(viewType, v)

    inner class ProjectFoldersViewHolder(v: View) : FoldersViewHolder<ProjectItem>(this@UserProjects, v) {
        override fun screen() = Screen.PROJECT_FOLDERS

        override fun addFragment(fragment: ScreenFragment) = fragment.withArgs("argFolderId" to folderId)
    }
    // endregion

    // region Items
    /** The cached projects of the list on screen that match the search. */
    open val displayedItems: ArrayList<ProjectItem>
        get() {
            @Suppress("UNCHECKED_CAST")
            val cached = Cache.cachedProjects[currentDataKey] as List<ProjectItem>? ?: emptyList()
            return cached.filterTo(ArrayList()) {
                searchQuery.isEmpty() || matchesSearch((it as? Project)?.title)
            }
        }

    fun matchesSearch(text: String?): Boolean = text?.contains(searchQuery, ignoreCase = true) == true

    /** Shows [newItems]; null clears the list. */
    open fun onItemsUpdated(newItems: Collection<ProjectItem>?) {
        if (newItems == null) {
            setItems(emptyList())
            return
        }

        showItems(if (showVideoProjects) newItems else newItems.filter { it !is VideoProject })
    }

    /** The device's video projects (VideoProject.allProjects) head the top level of the user's own list, as updateOrInsertProject puts a new one. */
    override fun addAllItems(items: Collection<ProjectItem>?) = showItems(items)

    private fun showItems(items: Collection<ProjectItem>?) =
        super.addAllItems(if (items != null && showVideoProjects && usesProjectFolders && !isFolderView && searchQuery.isEmpty()) VideoProject.allProjects + items.filter { it !is VideoProject } else items)

    /**
     * Shows the cached list again. With [trackAction] the add button follows the state the list is
     * left in.
     */
    override fun reloadItems() = reloadItems(false)

    fun reloadItems(trackAction: Boolean) {
        if (usesProjectFolders && folderProjects.isEmpty())
            loadFolderProjects()

        onItemsUpdated(displayedItems)

        if (trackAction)
            VisibleFabUpdate(this).invoke()
    }

    private fun loadFolderProjects() {
        val prefix = "Folder_${listKey}_"
        val current = currentDataKey

        Cache.cachedProjects.forEach { (key, list) ->
            if (key.startsWith(prefix) && key != current)
                list?.filterIsInstanceTo(folderProjects)
        }
    }

    fun refreshItemsFromCache() {
        folderProjects.clear()
        reloadItems()
    }

    fun onItemsReloaded() {
        setMainProgressVisibility(View.GONE)
        refreshFinished()
    }

    override fun refreshItem(i: Int) {
        if (i in items.indices)
            notifyItemChanged(i)
    }

    /** A pull to refresh (and a selected screen) starts loading: the list is fetched again. */
    override fun onLoadingChanged(loading: Boolean) {
        if (loading)
            requestRefresh(true)
    }

    /** Fetches the list again when [force]d or when its data is out of date, else shows the cache. */
    open fun requestRefresh(force: Boolean) {
        if (force || isDataExpired(currentDataKey))
            refresh()
        else
            reloadItems()
    }

    fun resetSearch() {
        searchQuery = ""
        reloadItems()
    }

    /** Whether [item] is an "our ad" item rather than a project. */
    fun containsItem(item: ProjectItem) = isAd(item)

    override fun updateOrInsertProject(project: ProjectItem, add: Boolean) {
        if (add) {
            val rawPdf = (project as? Project)?.isRawPdf() == true
            // The project (matched by equality) is moved to its first position, or inserted there
            // when it is not in the list yet.
            val position = UserProjectsUpdateOrInsertProjectFirstPosition(project, this, rawPdf).invoke()
            if (!replace(project, position, UserProjectsUpdateOrInsertProjectMatching(project)))
                add(position, project)
        } else
            super.updateOrInsertProject(project, false)
    }

    /** The project of [uri] in the list; a raw PDF not listed yet is added to the shown folder. */
    fun findOrCreateProject(uri: String?, isRawPdf: Boolean): Project? {
        uri ?: return null

        items.firstOrNull { it is Project && it.url == uri }?.let { return it as Project }

        if (!isRawPdf)
            return null

        return Project.createFromUrl(uri, folderId = folderId).also {
            updateOrInsertProject(it, add = true)
        }
    }

    override fun parseProject(dataKey: String, joProject: JSONObject): Project? = joProject.toProject()

    override fun fetchItems(refresh: Boolean) {
        val dataKey = currentDataKey
        val paginationData = getRecyclerState(this)
        val page = if (refresh) INITIAL_PAGE else paginationData.page

        if (isCreator) {
            val path = "brand/companies/%s/designs".format(activeCompanyIdString) +
                    "?page=$page" + if (usesProjectFolders) "&folder=$folderId" else ""

            FirestarterK<JSONArray>(lifecycleScope, path) {
                onPageFetched(refresh, dataKey, data)
            }
        } else {
            FirestarterK<JSONObject>(
                lifecycleScope,
                "profile/loadmore/",
                FormBody.Builder().add("id", userId).add("nextpage", page.toString()).build()
            ) {
                onPageFetched(refresh, dataKey, data?.optJSONObject("content")?.optJSONArray("lstscbook"))
            }
        }
    }

    private fun onPageFetched(refresh: Boolean, dataKey: String, array: JSONArray?) {
        val paginationData = getRecyclerState(this)

        if (array != null) {
            paginationData.page = (if (refresh) INITIAL_PAGE else paginationData.page) + 1
            paginationData.hasMore = array.length() > 0
            folderProjects.clear()
            insertProjects(refresh, dataKey, array)
        } else {
            refreshFinished()
            if (dataKey == currentDataKey && userVisible)
                showNetworkError()
        }
    }
    // endregion

    fun showDownloadUnavailable() {
        showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
    }

    // region Opening projects
    open fun onProjectClick(project: ProjectItem) {
        if (scheduleFlow && project is Project)
            lifecycleScope.launchOnMain { openSchedule(project, 0) }
        else
            openProject(project)
    }

    /** Handles a tap on the cell at [i] in a selection; false lets the tap open the project. */
    open fun onCellPress(i: Int, project: ProjectItem): Boolean = false

    override fun canOpenProject(itemIndex: Int, project: ProjectItem) = onCellPress(itemIndex, project)

    /** Opens the video editor, or offers the upgrade when video editing is locked. */
    fun openVideoProjectOrUpsell(project: VideoProject) {
        if (canUseVideoFeatures)
            openVideoProject(project, null)
        else
            offerUpgrade("Edit video")
    }

    /** Starts merging PDFs with [project], once the downloads folder may be written. */
    open fun startMerge(project: Project) = PermissionHandler(this)(project)

    fun checkPermissions(permissions: Array<String>, requestCode: Int): Boolean =
        checkPermissions(this, permissions, requestCode)

    @JvmName("findProjectViewHolderFor")
    fun findProjectViewHolder(project: ProjectItem) = project.findProjectViewHolder()

    fun goBack() {
        if (isAdded && !parentFragmentManager.isStateSaved)
            parentFragmentManager.popBackStack()
    }
    // endregion

    // region Selection
    open fun isMultiSelect() = selectionMode == ProjectViewHolder.SelectionMode.MULTI

    open fun isSelected(i: Int): Boolean = items.getOrNull(i)?.let { isSelected(it) } == true

    /** The 1-based number shown on a selected cell, or null. */
    open fun getSelectionNumber(index: Int): Int? = getSelectionIndex(index)

    /** Enters or leaves the selection (action) mode. */
    fun updateEditMode() {
        val mode = actionMode

        if (mode != null)
            mode.finish()
        else if (canSelect)
            findToolbarActivity()?.toolbar?.startActionMode(this)
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        actionMode = mode
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        selection.clear()
        toolbarActivity?.setSystemUiVisibility(false)
        notifyDataSetChanged()
    }
    // endregion

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        folderId = savedInstanceState?.getLong("argFolderId")
            ?: arguments?.getLong("argFolderId", getDefaultFolderId())
            ?: getDefaultFolderId()
        searchQuery = savedInstanceState?.getString("argSearch") ?: ""
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        setupContent(savedInstanceState)
    }

    /** Sets up the list once its views exist. */
    open fun setupContent(state: Bundle?) {
        val offset = listOffset()

        if (offset != 0)
            recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop + offset, recyclerView.paddingRight, recyclerView.paddingBottom)

        // A long-pressed design is dragged (ProjectViewHolder) onto a folder of the folders row.
        if (usesProjectFolders)
            recyclerView.setOnDragListener(FolderDropAndScrollOnDragListener(this))

        reloadItems()
    }

    override val isFolderView: Boolean
        get() = folderId != 0L

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser)
            VisibleFabUpdate(this).invoke()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("argFolderId", folderId)
        outState.putString("argSearch", searchQuery)
    }

    /** The picked [media] ([isImage]: a still image) becomes a new video project, which then opens. */
    fun onMediaSelected(media: Media, isImage: Boolean) {
        val activity = activity ?: return
        val path = media.fileUrl ?: media.url ?: return
        val heavyProcessing = Ref.BooleanRef()
        setMainProgressVisibility(View.VISIBLE)
        VideoProject.create(activity, path, isImage, MediaSelectedStarter(heavyProcessing, this), MediaSelectedResult(WeakReference(this), heavyProcessing))
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOpenFolder" -> {
                folderId = event.longValue ?: 0L
                folderProjects.clear()
                // Read before reloadItems, which caches what it shows under the folder's key.
                val cached = Cache.cachedProjects[currentDataKey] != null
                reloadItems()

                if (!cached)
                    onRefresh()
            }
            // Sent by the screen that moved a project; the others show their updated caches.
            "cmdUpdateProjects" -> if (event.value != hashCode()) refreshItemsFromCache()
            "cmdUpdateProjectFolders" -> refreshItemsFromCache()
            // Designs made on the server (a parsed PDF, an automation's; data: their folder) are fetched again.
            "cmdRefreshProjects" -> if (event.payload == null || event.payload == folderId) onRefresh()
            // A design dropped on a folder (FolderDragListener): moved there on the server, then in
            // the cached lists (handleDropResponse).
            "cmdUpdateParentIdOfElement" -> {
                val project = event.payload as? Project ?: return
                if (!usesProjectFolders || project !in items) return
                val newFolderId = (event.secondaryPayload as? Folder)?.id ?: 0L
                val dataKeyOld = currentDataKey
                setMainProgressVisibility(View.VISIBLE)
                FirestarterK<JSONObject>(
                    lifecycleScope,
                    "brand/companies/%s/designs/%s".format(activeCompanyIdString, project.getEncodedId()),
                    JSONObject().put("folder", newFolderId).toJsonRequestBody(),
                    method = MethodType.PATCH
                ) {
                    handleDropResponse(this, dataKeyOld, data?.toProject() ?: project, dataKeyFor(newFolderId))
                }
            }
            // A video or image picked for a new video (Home hands it on once this list shows).
            "cmdMediaSelected" -> if (userVisible && (event.pickingFlow == MediaPickingFlow.VIDEO || event.pickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO))
                event.media?.let { onMediaSelected(it, event.pickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO) }
            "cmdFabPressed" -> if (userVisible && showActionButton)
                toolbarActivity?.showDialogFragment(DialogScreen.CREATE_NEW.create(), false)
            // The "create new" sheet's new-folder choice: ask for the name, then create the folder here.
            "cmdExecuteAction" -> if (userVisible && event.payload == CreateFlow.ADD_FOLDER)
                activity?.editTextDialog(R.string.add_folder, R.string.name, onSubmit = CreateFolderAction(folderId, this, currentDataKey))
            else super.onEventMainThread(event)
            else -> super.onEventMainThread(event)
        }
    }
    // endregion
}
