/*
 * Lists the user's PDFs, both raw PDFs on the device and cached projects together with folders,
 * and lets the user pick them for a PDF conversion, an export or a merge inside a toolbar action
 * mode. The action comes from the fragment arguments or the saved state through
 * getActionFromBundle, and actionType then sets the selection mode: none with no action, multi for
 * MERGE_PDF, single otherwise. Selections are indices into items in tap order; add and remove
 * shift them, onItemsUpdated remaps them, and their order gives each cell's number. onResume
 * starts the action mode or a pending merge, and onDestroyActionMode clears the action and either
 * goes back (when opened with arguments) or reloads the list.
 */
package com.dorderio.app.fragments

import android.net.Uri
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PdfConversion
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.base.*
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.*
import com.dorderio.app.utilities.projectFrom
import com.dorderio.core.base.getFragmentColor
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs as withArg

class UserPdfs : UserProjects() {
    companion object {
        /**
         * The ConvertToPdfService.Format key wins; the PdfConvertService.Action key is read only
         * when the format key is missing or negative. For example, a bundle holding
         * argConvertToPdfAction = -1 and no argPdfConvertAction yields null.
         */
        fun getActionFromBundle(bundle: Bundle): PdfConversion? {
            val ordinalConvertAction = bundle.getInt("argConvertToPdfAction", -1)
            val convertAction =
                if (ordinalConvertAction < 0) null else ConvertToPdfService.Format.values()[ordinalConvertAction]

            // The run block is reached only when no format was stored, so one bundle never yields
            // both kinds of action.
            return convertAction ?: run {
                val ordinalPdfAction = bundle.getInt("argPdfConvertAction", -1)
                val pdfAction =
                    if (ordinalPdfAction < 0) null else PdfConvertService.Action.values()[ordinalPdfAction]
                pdfAction
            }
        }
    }

    /**
     * True only when the arguments carried an action; it makes onDestroyActionMode leave the
     * screen instead of reloading, and it takes part in the auto-finish check in
     * onPrepareActionMode.
     */
    private var openedWithArgs = false

    /**
     * Holds either a ConvertToPdfService.Format or a PdfConvertService.Action, or null;
     * selectionMode, action and the save and restore keys all derive from it.
     */
    private var actionType: Enum<*>? = null

    /**
     * Positions in items, in the order they were tapped; getSelectionNumber and the merge order
     * both rely on this order.
     */
    private val selectedPositions = ArrayList<Int>()

    override val listScreen: Screen
        get() = screen

    override val showVideoProjects: Boolean
        get() = false

    override val usesProjectFolders: Boolean
        get() = !scheduleFlow

    override val canSelect: Boolean
        get() = true

    override fun getLayoutRes(): Int =
        R.layout.fragment_user_pdfs

    override val screen: Screen
        get() = Screen.USER_PDFS

    /**
     * Any ConvertToPdfService.Format, and any Action other than MERGE_PDF, gives SINGLE; only
     * MERGE_PDF allows several selections.
     */
    override val selectionMode: ProjectViewHolder.SelectionMode
        get() = when {
            actionType == null -> ProjectViewHolder.SelectionMode.NONE
            actionType == PdfConvertService.Action.MERGE_PDF -> ProjectViewHolder.SelectionMode.MULTI
            else -> ProjectViewHolder.SelectionMode.SINGLE
        }

    /**
     * While any action is set, exports and raw PDF handling are reported with the "convert" action
     * rather than the inherited one.
     */
    override val action
        get() = if (actionType != null) "convert" else super.action

    /**
     * Outside an action mode the inherited rule applies; inside one, only MULTI counts as
     * multi-select.
     */
    override fun isMultiSelect() =
        if (actionMode != null) selectionMode == ProjectViewHolder.SelectionMode.MULTI else super.isMultiSelect()

    /** Raw PDFs and cached projects, without folders: [onItemsUpdated] adds those (reloadItems passes this list too). */
    override val displayedItems: ArrayList<ProjectItem>
        get() = ArrayList(rawPdfs + super.displayedItems.filterNot { (it as? Project)?.isRawPdf == true })

    /** A page fetched anew (insertProjects) is shown as this list shows its items: [displayedItems] without its folders through [onItemsUpdated], which adds them, its selection kept. */
    override fun addAllItems(items: Collection<ProjectItem>?) =
        onItemsUpdated(ArrayList(rawPdfs + super.displayedItems.filterNot { (it as? Project)?.isRawPdf == true }))

    /**
     * The user's PDFs on the device in the folder shown that match the search, newest first: those of
     * prefsKeyPdfUrls, as getRawPdf reads them (the lists' caches keep no raw PDF: updateProject, insertProject
     * and deleteAndNotify pass them by).
     */
    private val rawPdfs: List<Project>
        get() = getUserPreferences().getObject<List<String>>("prefsKeyPdfUrls", PdfUrlsTypeToken())
            .map { Project.createFromUrl(it) }
            .filter { it.folderId == folderId && (searchQuery.isEmpty() || matchesSearch(it.title)) }

    /**
     * Adds the folders to the given list, remaps the selection, hands the combined list on, and
     * then retries any merge that onResume left pending.
     */
    override fun onItemsUpdated(newItems: Collection<ProjectItem>?) {
        if (newItems == null)
            super.onItemsUpdated(null)
        else {
            // When merging at the root folder, every folder is listed. Otherwise a search matches
            // folders by title from any place, and without a search only the folders inside the
            // current folder are shown.
            val folderItems = if (selectionMode == ProjectViewHolder.SelectionMode.MULTI && folderId == 0L)
                folderProjects
            else {
                folderProjects.filter { folder ->
                    if (searchQuery.isNotEmpty())
                        matchesSearch(folder.title)
                    else
                        folder.folderId == folderId
                }
            }
            val projectsAndFolders = newItems + folderItems

            // Map the previous selection onto the positions of the same projects in the new list
            val restoredSelections = selectedPositions.mapNotNull { selectedPosition ->
                (items.getOrNull(selectedPosition) as? Project)
                    ?.let { projectsAndFolders.indexOf(it) }
                    ?.takeIf { it > -1 }
            }
            selectedPositions.clear()
            selectedPositions.addAll(restoredSelections)

            // The remapping above reads the old items, so it has to run before super replaces
            // them. Example: selection [2] with project P at 2, and P at index 0 in the new list,
            // gives a selection of [0].
            super.onItemsUpdated(projectsAndFolders)
            // pendingUserPdfs is set by onResume when the merge could not start. The flag is
            // cleared only once the project is found and the storage permissions (request code
            // 9001) are held.
            if (projectsAndFolders.isNotEmpty() && pendingUserPdfs && actionType == PdfConvertService.Action.MERGE_PDF) {
                val projectToAutoSelect = (pendingProject as? Project)?.let { findOrCreateProject(it.url, it.isRawPdf) }
                if (projectToAutoSelect != null && checkPermissions(
                        arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                        9001)
                ) {
                    pendingUserPdfs = false
                    startMerge(projectToAutoSelect)
                }
            }
        }
    }

    override fun add(i: Int, item: ProjectItem) {
        // Example: a selection of [1, 3] with an insert at 2 becomes [1, 4].
        this@UserPdfs.selectedPositions.replaceAll { if (it >= i) it + 1 else it } // Shift the selected positions at or after the inserted one
        folderProjects.clear()
        super.add(i, item)
    }

    override fun remove(i: Int): ProjectItem? {
        this@UserPdfs.selectedPositions.apply {
            // On this list of Ints, remove takes the element, not the index. Example: [1, 3, 5]
            // with 3 removed becomes [1, 5], then the shift gives [1, 4].
            remove(i)
            replaceAll { if (it >= i) it - 1 else it } // Shift the selected positions after the removed one
        }
        folderProjects.clear()
        return super.remove(i)
    }

    override fun isSelected(i: Int) = selectedPositions.contains(i)

    override fun onProjectClick(project: ProjectItem) {
        val positionThatWasPressed = items.indexOf(project)

        // Inside an action mode the press is taken over by onCellPress; when it returns false, the
        // normal click (for example opening the item) runs.
        if (!onCellPress(positionThatWasPressed, project))
            super.onProjectClick(project)
    }

    /**
     * Returns true when the press was consumed by the current conversion action. It returns false
     * outside an action mode, for non-projects, and when actionType is a
     * ConvertToPdfService.Format rather than an Action.
     */
    override fun onCellPress(i: Int, project: ProjectItem): Boolean {
        if (actionMode == null || project !is Project) return false

        val convertAction = actionType as? PdfConvertService.Action ?: return false
        val format = convertAction.exportFormat

        if (format != null) {
            // Exporting an imported PDF to a non-image format needs the free-PDF allowance, so the
            // profile is refreshed first. Raw PDFs and JPG or PNG exports skip this check.
            if (format != ExportFormat.JPG && format != ExportFormat.PNG && project.isPdf && !project.isRawPdf && !canDownloadFreePdf) {
                setMainProgressVisibility(View.VISIBLE)
                activity.refreshUserProfile { downloadAllowed ->
                    setMainProgressVisibility(View.GONE)
                    when {
                        !downloadAllowed -> showDownloadUnavailable()
                        // The profile refresh may grant the allowance; then the same press is
                        // replayed, and this time it goes to the export branch.
                        canDownloadFreePdf -> onCellPress(i, project)
                        defaultPrefs(null).isFlagSet("prefsKeyFreePdfDownloads") ->
                            toolbarActivity?.let { activity ->
                                val fragment: DialogScreenFragment = DialogScreen.SHARE_YOUR_LOVE.create()
                                fragment.withArg("argReason" to "Download PDF")
                                activity.showDialogFragment(fragment, true)
                            }
                        else -> activity.goToPremium("Download imported PDF")
                    }
                }
            } else {
                findProjectViewHolder(project)?.withProjectDetails(project, true, true) {
                    // Exporting a multi-page project in a format that does not export all pages
                    // leads to page selection. The project and format are kept pending so the
                    // later cmdPagesSelected or cmdPagesSelectionCancelled event, matched by URL,
                    // can end the action mode.
                    val wouldLandOnPages = format.isExportedWithAllPages || project.pages.size == 1

                    if (!wouldLandOnPages) {
                        pendingProject = it
                        pendingExportFormat = format
                        pendingUserPdfs = false
                    }

                    exportProject(it as Project, format, action)

                    if (wouldLandOnPages)
                        actionMode?.finish()
                }
            }
        } else {
            if (convertAction != PdfConvertService.Action.MERGE_PDF) throw IllegalStateException("Impossible")

            // Toggle the selection; the remaining ones are refreshed so their selection numbers update
            if (selectedPositions.remove(i))
                // The remaining cells are refreshed because their numbers move. Example: with [4,
                // 7, 2], tapping 7 leaves [4, 2], and item 2 goes from 3 to 2. The invalidate
                // below makes onPrepareActionMode update the count in the title.
                selectedPositions.forEach { refreshItem(it) }
            else
                selectedPositions.add(i)
            refreshItem(i)
            actionMode?.invalidate()
        }

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        selectedPositions.clear()
        // Restores the positions written under "SELECTION" in onSaveInstanceState.
        savedInstanceState?.getIntegerArrayList("SELECTION")?.let { selectedPositions.addAll(it) }

        // An action in the arguments takes precedence over a saved one. Only then are
        // openedWithArgs and pendingProject set, the latter from the arguments' project.
        openedWithArgs = arguments?.let { getActionFromBundle(it) }.also { actionType = it as Enum<*>? } != null
        if (openedWithArgs)
            pendingProject = projectFrom(arguments)
        else
            actionType = savedInstanceState?.let { getActionFromBundle(it) } as Enum<*>?
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (actionType == PdfConvertService.Action.MERGE_PDF) {
            activity?.menuInflater?.inflate(R.menu.merge, menu)
            // The merge menu item is handed to projects.button.mergeSelectedPdfs as the code
            // shows; the item is only inflated for MERGE_PDF.
            projects.button.mergeSelectedPdfs.set(menu?.findItem(R.id.merge))
        }

        mode?.subtitle = if (selectionMode != ProjectViewHolder.SelectionMode.MULTI) null else str(R.string.tap_projects_to_select_them)

        // Assigned before any reload so that isMultiSelect already answers from selectionMode
        // while the list is rebuilt.
        actionMode = mode

        toolbarActivity?.setSystemUiVisibility(true)

        // In merge mode, a last selection that is not a raw PDF just reloads. Otherwise, when
        // folders for this user are cached, the list reloads with tracking and refreshes; else it
        // falls through to a plain reload.
        if (selectionMode == ProjectViewHolder.SelectionMode.MULTI) {
            val lastSelectedProject = selectedPositions.lastOrNull()?.let { items.getOrNull(it) as? Project }
            if (lastSelectedProject != null && !lastSelectedProject.isRawPdf) {
                reloadItems()
                return true
            }

            val cachedFolders = Cache.screenLists[Screen.PROJECT_FOLDERS.name.toKey() + "_" + userId()]
            if (!cachedFolders.isNullOrEmpty()) {
                reloadItems(trackAction = true)
                onRefresh()
                return true
            }
        }

        reloadItems()

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        val selectedPositions = selectedPositions

        // The merge icons are tinted with the accent color only when more than one PDF is
        // selected, the same count onActionItemClicked needs to merge.
        mode?.title = if (selectionMode == ProjectViewHolder.SelectionMode.MULTI) {
            menu?.tintIcons(
                if (selectedPositions.size > 1)
                    getAccentOrCustomColor(activity)
                else
                    activity.iconInactiveColor
            )
            formatStr(R.string.d_selected, selectedPositions.size)
        } else
            (actionType as? PdfConvertService.Action)?.actionTitle
                ?: str(R.string.select_a_file)

        // When the screen was opened with a project argument but nothing is selected, the mode is
        // finished through runDelayed with zero delay rather than inside this callback.
        // onDestroyActionMode then goes back.
        if (openedWithArgs && selectedPositions.isEmpty() && arguments?.getString("argProject") != null)
            runDelayed(0L) { mode?.finish() }

        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) =
        if (item?.itemId == R.id.merge) {
            if (selectedPositions.size > 1) {
                // Projects are collected in tap order, so the merge follows the order the user
                // selected them; positions that no longer hold a Project are dropped.
                val projects = selectedPositions.mapNotNull {
                    items.getOrNull(it) as? Project
                }
                val sourceScreen = action

                val hostActivity = findToolbarActivity()

                if (hostActivity != null && hostActivity.mergePdfs(projects, sourceScreen))
                    mode?.finish()
            } else
                showSnackbarRes(R.string.tap_projects_to_select_them, color = getFragmentColor(R.color.error))

            true
        } else
            false

    override fun onDestroyActionMode(mode: ActionMode?) {
        super.onDestroyActionMode(mode)

        // Read before actionType is cleared, because selectionMode derives from actionType and
        // would read NONE afterwards.
        val selectionModeDuringActionMode = selectionMode

        actionType = null
        selectedPositions.clear()

        if (openedWithArgs) {
            openedWithArgs = false
            actionType = null

            searchQuery = ""

            // After a single pick made inside a folder, an event to open folder 0 (the root) is
            // posted before going back.
            if (selectionModeDuringActionMode == ProjectViewHolder.SelectionMode.SINGLE && folderId > 0L)
                Event("cmdOpenFolder", longValue = 0L).postDelayed(0L)

            goBack()
        } else
            reloadItems(trackAction = true)
    }

    override fun getSelectionNumber(index: Int): Int? {
        // Gives 1-based numbers in tap order. Example: with a selection of [5, 2], index 2 gives 2
        // and index 9 gives null.
        return selectedPositions.indexOf(index).takeIf { it >= 0 }?.plus(1)
    }

    override fun onEventMainThread(event: Event) {
        if (actionMode == null) super.onEventMainThread(event) else {
            val eventValue = event.value
            val eventPayload = event.payload
            val eventCommand = event.command

            when (selectionMode) {
                ProjectViewHolder.SelectionMode.NONE -> super.onEventMainThread(event)
                ProjectViewHolder.SelectionMode.SINGLE -> {
                    if (eventCommand == "cmdFileSelected") {
                        // Only picks that carry this fragment's hashCode are handled, so a file
                        // chosen for another screen is ignored here.
                        if (eventValue == hashCode())
                            toolbarActivity?.handleRawPdf(
                                eventPayload as Uri,
                                action,
                                "Add file",
                                folderId
                            ) {
                                findOrCreateProject(it.url, it.isRawPdf)
                            }
                    } else if (eventCommand == "cmdPagesSelected" || eventCommand == "cmdPagesSelectionCancelled") {
                        // Only the pending project's URL is matched. The pending state is cleared
                        // on both selection and cancellation, and the event still reaches super.
                        if (event.text == (pendingProject as? Project)?.url) {
                            pendingProject = null
                            pendingExportFormat = null

                            // The action mode ends only when at least one page was chosen; an
                            // empty choice keeps the user in the picker.
                            if (eventCommand == "cmdPagesSelected" && (eventPayload as IntArray).isNotEmpty())
                                actionMode?.finish()
                        }
                        super.onEventMainThread(event)
                    } else
                        super.onEventMainThread(event)
                }
                ProjectViewHolder.SelectionMode.MULTI -> {
                    when (eventCommand) {
                        "cmdMergingPdf" -> actionMode?.finish()
                        "cmdFileSelected" -> if (eventValue == hashCode())
                            toolbarActivity?.handleRawPdf((eventPayload as Uri), action, "Add merge", folderId) {
                                val mergePdfInFolder = findOrCreateProject(it.url, it.isRawPdf)

                                if (mergePdfInFolder != null)
                                    // A newly added PDF is pressed at once, which toggles it into
                                    // the merge selection.
                                    onCellPress(items.indexOf(mergePdfInFolder), mergePdfInFolder)
                            }
                        "cmdFabPressed" -> updateEditMode()
                        else -> super.onEventMainThread(event)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the action's enum ordinal under the key matching its enum type so
        // getActionFromBundle can restore it; with no action, -1 is written under the format key,
        // which restores to null.
        outState.putInt(
            if (actionType is PdfConvertService.Action) "argPdfConvertAction" else "argConvertToPdfAction",
            actionType?.ordinal ?: -1
        )

        // onCreate reads this list back to restore the selection after recreation.
        outState.putIntegerArrayList("SELECTION", ArrayList(selectedPositions))
    }

    override fun onResume() {
        super.onResume()

        // Only a pending project in merge mode is looked up here, and findOrCreateProject may
        // return null when the list does not hold it yet.
        val projectToAutoSelect: Project? = ((pendingProject as? Project)
            ?.takeIf { actionType == PdfConvertService.Action.MERGE_PDF }
            ?.let { findOrCreateProject(it.url, it.isRawPdf) })

        if (projectToAutoSelect != null && checkPermissions(
                arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                9001)
        ) {
            startMerge(projectToAutoSelect)
        } else if (projectToAutoSelect != null || (pendingProject != null && actionType == PdfConvertService.Action.MERGE_PDF))
            pendingUserPdfs = true
        else if (actionType != null && actionMode == null)
            // Any other action starts its action mode once, with nothing selected.
            startActionMode(null)
    }

    override fun startMerge(project: Project) {
        // Cleared first so that onResume and onItemsUpdated do not start the same merge again.
        pendingProject = null
        actionType = PdfConvertService.Action.MERGE_PDF

        // The search is cleared so that the full list is shown before the project's position is
        // looked up.
        if (searchQuery.isNotEmpty())
            resetSearch()

        startActionMode(project)
    }

    fun startActionMode(project: Project?) {
        if (actionType != null) {
            project?.let {
                val index = items.indexOf(it)
                // The project's current position in items becomes the first selection and its cell
                // is redrawn to show it.
                selectedPositions.add(index)
                refreshItem(index)
            }

            // This fragment is passed as the action mode callback, which leads to
            // onCreateActionMode and onPrepareActionMode above; nothing starts while actionType is
            // null.
            findToolbarActivity()?.toolbar?.startActionMode(this)
        }
    }
}
