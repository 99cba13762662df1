package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showLoadError
import com.dorderio.core.util.toJson
import com.dorderio.core.util.fromJsonOrNull
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.dorderio.core.util.setRequesterId
import com.dorderio.core.util.withArgs
import android.widget.RelativeLayout
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.model.Media
import com.dorderio.app.model.StandardText
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.uiThread
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Margins
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.Format
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.putJson
import com.dorderio.core.util.nameLowercase
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.editor.bindToTextField
import com.dorderio.app.utilities.aspectFitSize
import com.dorderio.app.utilities.readProject
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getJson
import com.dorderio.core.util.serialized
import com.dorderio.core.util.startServiceSafely
import com.google.android.material.snackbar.Snackbar
import com.dorderio.presentations.R
import com.dorderio.core.util.editTextDialog
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlert
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import com.dorderio.core.util.ioDispatcher
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.addProject
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.showToastRes
import org.jetbrains.anko.startActivity
import org.json.JSONException
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * The design editor: the web editor of a project, shown in the shared editor web view, with the
 * pull-outs, pickers and action bars of [EditorActivity]. It opens the project its starter names
 * (by cache key or JSON in argProject, or by id in argProjectId) at argEditorCurrentPage, and runs
 * the save, export and print steps the editor asks for.
 */
@AndroidEntryPoint
class DesignEditorActivity : Hilt_DesignEditorActivity(
    arrayOf(
        EditorTopBarActionType.UNDO,
        EditorTopBarActionType.REDO,
        EditorTopBarActionType.LAYERS,
        EditorTopBarActionType.ANIMATION,
        EditorTopBarActionType.PRINT,
        EditorTopBarActionType.DOWNLOAD,
        EditorTopBarActionType.SHARE,
        EditorTopBarActionType.MORE
    )
) {

    /**
     * What to do once the project has been saved and is in a clean state; the names of the export
     * steps match those of ExportFlow.
     */
    enum class ActionOnSave {
        SHARE,
        DOWNLOAD,
        CONVERT,
        PRINT,
        ORDER_PRINT,
        CHECK_PROOF,
        CHECK_PROOF_FINAL,
        SCHEDULE,
        PAGES,
        RESIZE,
        VIEW,
        REOPEN,
        DEFER_EVENT
    }

    /**
     * An export of some pages of the project, queued until the editor has rendered it. Its string
     * form names the export, so its notification can be found again.
     */
    data class ExportRequest(
        val format: Format,
        val pageIndices: List<Int>,
        val quality: String,
        val shareToPackage: String?
    )

    val repository: Repository
        get() = Dorderio.repository

    val formatsRepository: FormatsRepository
        get() = Dorderio.formatsRepository

    val sizeRepository: SizeRepository
        get() = Dorderio.sizeRepository

    val configRepository: ConfigRepository
        get() = Dorderio.configRepository

    val networkClient: UserRepository
        get() = Dorderio.userRepository

    /** The project being edited, once known. */
    var project: Project? = null

    /** The id of the project being edited, known before the project itself is loaded. */
    var projectId: String? = null

    /** The page shown, counted from 1. */
    var currentPage = 1

    /** The preview of the page shown, passed on to the export screen. */
    var currentPageUrl: String? = null

    /** The folder a new project goes to. */
    var folderId = 0L

    /** The web editor, once it is shown here. */
    var editorWebView: EditorWebViewer? = null

    /** The events the editor page sends, while the editor is shown here. */
    var eventBus: EditorEventBus? = null

    var editorLoaded = false
    var isEditorShown = false
    var pendingWebReload = false

    /** Script to run once the editor has loaded, as passed by the starter. */
    var onEditorLoadedJs: String? = null

    /** Script to run once the editor has moved to the requested page. */
    var onPageChangedJs: String? = null

    /** The step to run once the save that was started for it is done. */
    var actionOnSave: ActionOnSave? = null

    /** An editor event held back until the project is saved (ActionOnSave.DEFER_EVENT). */
    var deferredEvent: Event? = null
    var savedElements: List<EditorElement> = listOf()
    var backgrounds: List<EditorElement> = listOf()
    var savedBackgrounds: List<EditorElement> = listOf()
    var isRestoringElements = false

    /** The elements and backgrounds shown, as kept aside before a deferred event. */
    val currentElements: List<EditorElement>
        get() = elements
    val currentBackgrounds: List<EditorElement>
        get() = backgrounds

    /** The bottom bar action picked by the user, e.g. the pages. */
    /** The bottom bar action whose picker is open (EditorActivity's bottomBarActionFlow). */
    val selectedBottomBarAction: MutableStateFlow<EditorBottomBarAction?>
        get() = bottomBarActionFlow

    var isTemplate = false
    var isDuplicate = false
    var hasPendingTemplateChange = false
    var isSavedFlag = false
    var hasSaved = false
    var skipNextSave = false
    var isCurrentPageSaved = false
    var applyingVersion = false
    var currentHistoryVersion = 0
    var legacyPageUpdateCount = 0
    /** The folder the project is in (0 = none): the project lists its cached copy belongs in. */
    var projectTimestamp: Long = 0L

    /** [projectTimestamp] under the name the save flow reads it by. */
    val cacheScope: Long get() = projectTimestamp

    /** Layers of the page shown, and as they were before the last change. */
    var layers: List<EditorElement> = listOf()
    var originalLayers: List<EditorElement> = listOf()

    /** Whether each layer of the page is fit for print, by layer id. */
    val pageLayers = HashMap<String, Boolean>()

    /** The layers screen (the pull-out's SimpleEditor, with a Layers tab per layer type), while it is shown and ready. */
    val layersFragment: SimpleEditor?
        get() = pullOutFragment()?.takeIf(ReadySimpleEditorPredicate) as? SimpleEditor

    /** The layers screen is the editor's sheet: its close (cmdHideLayers) closes it ([closePullOutPicker]). */
    override val sheetFragment: ScreenFragment?
        get() = layersFragment

    /** Pages chosen for printing, as indices of the project pages. */
    var printPages: IntArray? = null
    var printOrder: PrintOrder? = null

    /** Whether the print order is being reviewed page by page in the editor. */
    var printReview = false
    val printReviewFlow = MutableStateFlow(false)
    var printBleed: Margins? = null
    var printSlug: Margins? = null
    var printMirrorEdges = false
    var hasImageQualityCheck = false

    var restrictedTemplate: RestrictedTemplate? = null

    /** Exports waiting for the editor to render them, first come first served. */
    val pendingExports = LinkedList<ExportRequest>()

    /** Ids of uploads in progress, of elements still loading, and of elements that failed. */
    val activeUploads = HashSet<String>()
    val pendingIds = HashSet<String>()
    val failedIds = HashSet<String>()

    /**
     * Background removals in progress, by the id of the element whose image is processed; each holds
     * the licensed image it is done for (its licenseId follows license updates).
     */
    val backgroundRemovalJobs = HashMap<String, Licenseable>()

    /** Ids of the pages edited in this session. */
    val editedDesignIds = LinkedHashSet<Long>()

    var backRemovalPending = false
    /** The photo the design was made from ("Create design from this image", argLicenseable): placed once loaded. */
    var photoToPlace: Media? = null
    var hasPendingSelection = false
    var isRateExperienceShown = false
    var lastJs: String? = null
    var pendingText: String? = null
    var svgIdToReplace: String? = null

    /** A redirect to run once the editor has closed. */
    var pendingRedirect: (() -> Unit)? = null

    /** The notification of a download or upload in progress. */
    var errorNotification: NotificationCompat.Builder? = null
    var errorSnackbar: Snackbar? = null
    var currentDialog: Dialog? = null

    /** The notification shown while the background of an image is being removed. */
    var loadingNotificationBuilder: NotificationCompat.Builder? = null

    /** Set once the background removal is done, so that its notification is not built again. */
    var backRemoverDone = false

    /** Set once the saved history versions are being looked at, so that this happens once. */
    var isHistoryLoading = false

    /** The pages whose stored history version was offered for restoring. */
    val dirtyPages = HashSet<Long>()

    /**
     * Marks [page] among [dirtyPages] (its stored version was offered or dismissed, so the prompt
     * is not offered again), or clears the mark.
     */
    fun setPageFlagged(page: Page, flagged: Boolean) {
        if (flagged) dirtyPages.add(page.id) else dirtyPages.remove(page.id)
    }

    /** Set once the editor has told the id of the project it shows. */
    var isShared = false

    /** The pages (indices, from 0) the editor saved with changes in this session ([SaveFinished]). */
    val loadedPages = HashSet<Int>()

    /** The page shown was saved with changes: it joins [loadedPages]. */
    fun addCurrentPageToLoaded() {
        loadedPages.add(currentPage - 1)
    }

    /**
     * A save is over, so saving is allowed again; true while this screen lives, when the step
     * waiting for the save may run ([SaveFinished]).
     */
    fun saveAllowed(): Boolean {
        isSaving = false
        return isAlive
    }

    /**
     * The save check of a print repair (the editor was opened to re-save the [printPages] the
     * printer could not take, PrintNotSupportedResolver): the waiting step runs only once every one
     * of those pages has been saved ([loadedPages]).
     */
    fun printRepairSaveAllowed(): Boolean =
        saveAllowed() && (printPages ?: intArrayOf()).all { it in loadedPages }

    /** The top bar's animations button, as shown (e.g. whether it can be pressed). */
    val animationState: EditorTopBarAction
        get() = selectionFlow.value.first { it.type == EditorTopBarActionType.ANIMATION }

    /** The snackbar telling that the connection is back, and the last snackbar shown, while shown. */
    var saveSnackbar: WeakReference<Snackbar>? = null
    var lastSnackbar: WeakReference<Snackbar>? = null

    /** The elements of the project and their restrictions, once fetched. */
    var elementsJson: JSONArray? = null

    /** The network status as last read (see getNetworkStatus), told in saving error reports. */
    var currentText = ""

    /** Set before a save whose answer is not to be handled as an automatic save; that answer resets it. */
    var isSaveSilent = false

    /** The page (counted from 1) and the address of its preview image, saved for a move of the page. */
    var pendingPageMove: Pair<Int, String>? = null

    /** Whether this screen is visible, i.e. the app is not in the background. */
    val isInForeground: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** Set while a photo is added and uploaded: back then asks to wait for the upload or cancel it ([handleBackPress]). */
    var backPressHandled = false

    /** The QR code screen's model, shared with it (its activityViewModels): its code goes onto the page ([handleQrEffect]). */
    val qrViewModel: com.dorderio.app.viewmodel.qrcode.QrViewModel by androidx.lifecycle.ViewModelLazy(com.dorderio.app.viewmodel.qrcode.QrViewModel::class, QrViewModelStoreProvider(this), DefaultViewModelFactoryProvider(this), QrViewModelExtrasProvider(null, this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readExtras(savedInstanceState)
        lifecycleScope.launch { qrViewModel.readOnlyEffects.collect { handleQrEffect(it) } }
        // The print review's page field takes only a page of the print order ([OnCreatePageNumberFormatter]).
        findViewById<android.widget.TextView>(R.id.etSelectedPage)?.addTextReplacer(OnCreatePageNumberFormatter(this))

        // Tells the user when the connection is lost, and offers a reload once it is back.
        networkCallback = EditorNetworkCallback(this)

        // Opened from the notification of a failed save or download: that notification is done.
        if (intent.getBooleanExtra("FROM_ERROR_NOTIFICATION", false))
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { cancelNotification(it) }

        LoadPreviewAction(this)()

        // The address the starter gave (template flows), else the editor page of the project.
        (intent.getStringExtra("argUrlString") ?: intent.getStringExtra("argUrl")
            ?: projectId?.let { "${com.dorderio.app.utilities.Constants.webBaseUrl}editor/?id=$it" })?.let { LoadEditorAction(this, it)() }

        // Opened with a print order (My projects' print order hands its editor intent on): it is reviewed once loaded.
        if (intent.hasExtra("argPrintOrder"))
            handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            setIntent(intent)
            readExtras(null)
            // A script brought by the new intent (e.g. the page order's page add) runs on the editor already loaded.
            if (editorLoaded)
                onEditorLoadedJs?.let { RunEditorLoadedJs(this, it)() }
            lifecycleScope.launch { handleAutoCreation(intent) }
        }
    }

    /**
     * While the editor loads, the page's preview shows: first as cached, at its real size (PreviewImageConfig), then
     * from its address in full (PreviewUrlCallback); the loaded editor takes its place (onEditorLoaded).
     */
    fun loadPreview() {
        intent.getStringExtra("argPreviewUrl")?.let { url ->
            findViewById<android.widget.ImageView>(R.id.ivPreview)?.let { ivPreview ->
                loadImageWithCallback(url, ivPreview, this, this, PreviewImageConfig(this, intent.extras?.getJson<Size>("argPreviewRealSize")), PreviewUrlCallback(url, ivPreview))
            }
        }
    }

    /** Reads the project, page and print order the editor was opened for. */
    private fun readExtras(savedInstanceState: Bundle?) {
        val extras = savedInstanceState ?: intent.extras ?: Bundle()

        project = intent.readProject() ?: project
        projectId = extras.getString("argProjectId") ?: project?.encodedId ?: projectId
        currentPage = extras.getInt("argEditorCurrentPage", currentPage).coerceAtLeast(1)
        folderId = extras.getLong("argFolderId", folderId)
        printPages = extras.getIntArray("argPrintPages") ?: printPages
        printOrder = extras.getJson<PrintOrder>("argPrintOrder") ?: printOrder
        onEditorLoadedJs = extras.getString("argOnEditorLoadedJsStringToRun") ?: onEditorLoadedJs
        onPageChangedJs = extras.getString("argOnPageChangedJsStringToRun") ?: onPageChangedJs
        currentPageUrl = extras.getString("argPreviewUrl") ?: currentPageUrl
        // Opened to remove an image's background (the image viewer's background remover flow).
        backRemovalPending = extras.getBoolean("argBackRemoverFlow", backRemovalPending)
        photoToPlace = extras.getJson("argLicenseable", com.dorderio.app.activity.LicenseableTypeToken()) as? Media ?: photoToPlace
    }

    /**
     * Shows the shared editor web view here and loads the editor from the given address.
     */
    fun loadEditor(url: String) {
        editorLoaded = false

        EditorWebViewer.load(url)

        val viewer = EditorWebViewer.currentViewer ?: return
        viewer.webViewClient = DesignEditorWebViewClient(this, url)

        val bus = EditorEventBus()
        viewer.removeJavascriptInterface(EditorEventBus.INTERFACE_NAME)
        viewer.addJavascriptInterface(bus, EditorEventBus.INTERFACE_NAME)
        eventBus = bus
        setUpEditorEventListeners(bus)

        // The viewer is shared, so it leaves the screen that showed it last.
        (viewer.parent as? ViewGroup)?.removeView(viewer)
        findViewById<RelativeLayout>(R.id.rlEditorView)?.addView(
            viewer,
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        editorWebView = viewer
    }

    /** Hands the editor page's history events to their handlers ([onHistoryReceived]). */
    private fun setUpEditorEventListeners(bus: EditorEventBus) {
        bus.register("editor.history.change", EditorHistoryChangeListener(this))
        bus.register("editor.history.undo", EditorHistoryUndoListener(this))
        bus.register("editor.history.redo", EditorHistoryRedoListener(this))
        bus.register("editor.history.reload", EditorHistoryReloadListener(this))
        // Print review: the names these handlers log as the event they handle.
        bus.register("design.image.checkQuality.start", ImageQualityCheckStarted(this))
        bus.register("editor.printing.imagesQualityChecked", ImagesQualityChecked(this))
        bus.register("editor.printing.error", EditorPrintingError(this))
        // The page was saved with changes (the answer to SaveAction's page save).
        bus.register("editor.page.saved", EditorPageSavedWithChanges(this))
        // A page was taken out of the design (the name its handler saves under).
        bus.register("project.design.removed", DesignRemoved(this))
        // The editor moved to another page (the name its handler saves under): the page shown is asked for.
        bus.register("page.moveTo", EditorPageMovedTo(this))
        // The editor's log info (the name its handler logs).
        bus.register("editor.get.log_info", EditorLogInfo)
        // A page added on the page, then the project as the page fetched it (GUESS: no file names these two events;
        // "added" beside "project.design.removed"): the editor takes the project and the Pages pull-out's progress ends.
        val pageAdded = kotlin.jvm.internal.Ref.BooleanRef()
        bus.register("project.design.added", PageAddedFirst(this, pageAdded))
        bus.register("project.fetched", ProjectFetched(this, pageAdded))
    }

    /** Takes the shared editor web view off this screen; the editor has to be loaded again. */
    fun destroyEditor() {
        editorLoaded = false
        isEditorShown = false

        editorWebView?.let { viewer ->
            viewer.removeJavascriptInterface(EditorEventBus.INTERFACE_NAME)
            (viewer.parent as? ViewGroup)?.removeView(viewer)
        }
        editorWebView = null
        eventBus?.clear()
        eventBus = null
    }

    /**
     * Leaves the editor once it is done with the project (saved, or the changes discarded); the
     * web editor is taken off this screen when it is destroyed. [confirming]: the user is asked
     * first; offline, the user may leave without saving ([SaveAndExitCallback]).
     */
    fun saveAndExit(confirming: Boolean) {
        SaveAndExitCallback(confirming, this)(com.dorderio.core.util.isOnline(this))
    }

    /**
     * Keeps the page shown, as the editor holds it now, in the page's version file under the current
     * history version (StoreCurrentHistoryVersionLambda), so leaving offline without saving loses
     * nothing; restoreHistoryVersion offers it again next time. The page's SVG is read with the
     * editor's AppBridge page 'get_svg' call.
     */
    fun storeCurrentVersion() {
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return
        editorWebView?.callEditorMethod({ Logger2.logWarning("AppBridge.page.get_svg failed for project $projectId") }, "page", "get_svg") { svg ->
            StoreCurrentHistoryVersionLambda(this, page, currentHistoryVersion)(null, null, svg)
        }
    }

    /**
     * Reads the element [id] again from the page and hands it to the layers screen
     * ("cmdEditorElementUpdated"), so its row shows the element as it is now.
     */
    fun reloadLayer(id: String) {
        val page = project?.pages?.getOrNull(currentPage - 1)

        editorWebView?.getElementJson(id, onError = {
            Logger2.logWarning("AppBridge.design.get('$id') failed for project $projectId")
        }) { json ->
            try {
                val element = EditorElement(JSONObject(json), restrictions, page, this, false)
                Event("cmdEditorElementUpdated", element).postDelayed(0L)
            } catch (e: JSONException) {
                Logger2.logException(Log.ERROR, e)
            }
        }
    }

    fun unloadPage() {
        finish()
    }

    /** Loads the editor again, e.g. after a silent sign-in; silently keeps the progress hidden; no url: the project's editor page. */
    fun loadProject(url: String?, silent: Boolean) {
        if (!silent)
            showProgressDialog(R.string.loading)

        loadEditor(url ?: "${com.dorderio.app.utilities.Constants.webBaseUrl}editor/?id=$projectId")
    }

    /** Whether the editor knows the id of its project (it can then reload it by id). */
    val hasProjectId: Boolean
        get() = projectId != null

    /** Watches the connection while the editor is open ([EditorNetworkCallback]). */
    private var networkCallback: EditorNetworkCallback? = null

    /**
     * Runs the given step: at once when the project has been saved (or the caller has just saved
     * it), otherwise once the save started here is done.
     */
    fun performSaveAction(action: ActionOnSave, skipLoadingIndicator: Boolean) {
        if (hasUnsavedChanges && !skipLoadingIndicator)
            startCleanProjectAction(action)
        else
            lifecycleScope.launch { runCleanProjectAction(action) }
    }

    /** Queues an export of the given pages; the editor renders them one at a time. */
    fun queueVideoDownload(format: Format, pageIndices: List<Int>, quality: String, shareToPackage: String?) {
        pendingExports += ExportRequest(format, pageIndices, quality, shareToPackage)
    }

    /**
     * Calls the editor page: [method] of the AppBridge [module] with [args], or, without a method, the editor's
     * own [module] command (e.g. "close").
     */
    fun callEditorBridge(args: String?, method: String?, module: String) {
        if (method == null)
            editorWebView?.callBridge("editor", module, args)
        else
            editorWebView?.callBridge(module, method, args)
    }

    /** Saves the page shown; [reason] goes into the save's info, [autoSave] tells an automatic save from the user's. */
    override fun save(reason: String, autoSave: Boolean) {
        SaveAction(this, autoSave, reason)()
    }

    /**
     * The editor saved the page ([EditorPageSavedWithChanges]/[EditorPageSavedUnchanged]; [edited]: the page had changes):
     * nothing is left unsaved, and the action waiting for the save runs ([SaveFinished]).
     */
    fun onPageSaved(edited: Boolean) {
        hasUnsavedChanges = false
        // The page's version kept aside for leaving unsaved (storeCurrentVersion) is no longer needed.
        project?.pages?.getOrNull(currentPage - 1)?.let { lifecycleScope.launch(ioDispatcher, block = it.deletePageAfterSave()) }
        if (actionOnSave == null) SaveFinishedNoRepair(edited, this)() else SaveFinished(edited, this, project)()
        // The page was closed for leaving ([saveAndExit]): its save is the last, so the editor closes.
        if (isClosing) WebViewCloseAction(this)()
        // The page was closed for a redirect ([EditorRedirectHandler]): it runs now.
        pendingRedirect?.let { pendingRedirect = null; it() }
    }

    /** Print: the project is saved, then the print order starts (runCleanProjectAction PRINT). */
    override fun print() {
        performSaveAction(ActionOnSave.PRINT, false)
    }

    /** Done/Share: the project is saved, then the export screen opens (runCleanProjectAction SHARE). */
    override fun done() {
        performSaveAction(ActionOnSave.SHARE, false)
    }

    /**
     * More: loads the template's restrictions, then shows the project's options ([showProjectOptionsAfterTemplate]); a project not read yet is
     * fetched first ([ShowProjectOptionsAfterRefetch]).
     */
    override fun showMore() {
        if (project != null)
            lifecycleScope.launch { showProjectOptionsAfterTemplate() }
        else {
            showProgressDialog(R.string.loading)
            refetchProject2(false, ShowProjectOptionsAfterRefetch(this))
        }
    }

    /**
     * Duplicate (More): the server makes a copy of the design in its folder, as the project list asks for one
     * (Projects.duplicateProject); the copy joins the project lists.
     */
    suspend fun duplicateProject() {
        val project = project ?: return
        showProgressDialog(R.string.processing)
        val joParams = JSONObject().put("based_on", project.projectId)
        if (project.folderId != 0L) joParams.put("folder", project.folderId)
        val response = repository.request("brand/companies/%s/designs".format(com.dorderio.app.utilities.getActiveCompanyIdString()),
            joParams.toRequestBody(), com.dorderio.app.ServerConfig.apiUrl)
        dismissProgressDialog()
        val copy = (response.result as? JSONObject)?.toProject(7, 2) ?: return showGenericError()
        copy.name = project.title
        copy.markCreatedWithoutOpening()
        addProject(this, copy, project.folderId, true)
        showToastRes(R.string.finished)
    }

    /** The text picker (EditorActivity's), once [pickTextAfterCompany] has read the company. */
    fun showProgressSuper(replaceText: Boolean, silentUpdate: Boolean, externalReferenceId: String?) =
        super.showTextPicker(externalReferenceId, replaceText, silentUpdate)

    /** Pages: the project is saved, then its pages show (runCleanProjectAction PAGES). */
    override fun openPagesPanel() {
        performSaveAction(ActionOnSave.PAGES, false)
    }

    /** The per-page actions show in print review. */
    override fun showsActionsPerPage(): Boolean = printReview

    /** Whether the top bar offers printing (its Print action is enabled). */
    val isOrderPrintAvailable: Boolean
        get() = selectionFlow.value.any { it.type == EditorTopBarActionType.PRINT && it.enabled }

    /**
     * Opens the editor's print mode on the pages chosen for printing (all pages when none were
     * chosen); the editor answers with "editor.printing.opened" and the print's bleed
     * ([EditorPrintingOpened]).
     */
    fun startPrintFlow() {
        val project = project ?: return
        val pages = printPages ?: project.pages.indices.toList().toIntArray()
        printPages = pages
        eventBus?.request("editor.printing.opened", EditorPrintingOpened(this, printOrder?.project?.pages, pages))
        editorWebView?.callBridge("printing", "open", "{ pages: [${pages.joinToString { project.pages[it].id.toString() }}] }")
    }

    /**
     * Moves the editor to the page [pageId] (its design id, as the page order screen moves it) and then asks which
     * page it shows, so [onHasPage] runs as after a page move.
     */
    fun moveToPage(pageId: Long) {
        editorWebView?.callBridge("editor", "page", "'move_to', {'design_id': $pageId}")
        fetchCurrentPage(isCurrentPage = true)
    }

    /**
     * Leaves print mode: the print review ends, the print overlays go and the editor's own bars come back. Returns
     * false only when the screen is already finishing (nothing more to show to the user).
     */
    fun closePrinting(): Boolean {
        if (printReview || printPages != null) {
            printReview = false
            printPages = null
            hidePrintOverlays()
            findCachedViewById(R.id.bSkip)?.visibility = View.GONE
            hideActionFlow()
            findCachedViewById(R.id.llEditorActionPerPage)?.visibility = View.GONE
            showEditorControls(true)
        }
        return !isFinishing
    }

    /**
     * Hides the element actions row and the print review's header, unless shown again meanwhile
     * ([HideEditorActionUnlessShown], [HideEditorActionHeaderUnlessShown]).
     */
    fun hideActionFlow() {
        HideEditorActionUnlessShown(this)()
        HideEditorActionHeaderUnlessShown(this)()
    }

    /**
     * Shows or hides the editor's top and bottom bars (print review replaces them with its action header).
     */
    fun showEditorControls(show: Boolean) {
        isTopBarVisible.value = show
        setBottomBarHidden(!show)
    }

    /**
     * Tells the print images step how the image quality check stands: without [isAcceptable] a check has
     * started; with it, every check has reported and the images pass (true) or not.
     */
    fun setEditorActionStatus(isAcceptable: Boolean? = null) {
        if (isAcceptable == null)
            Event("cmdCheckImageQualityStarted").postDelayed(0L)
        else
            Event("cmdCheckImageQualityFinished", flag = isAcceptable).postDelayed(0L)
    }

    /** The project's options dialog (More) for the page shown, with the template [showProjectOptionsAfterTemplate] read and the design's restrictions. */
    fun showProjectOptions() {
        val project = project ?: return
        val fragment = com.dorderio.app.DialogScreen.PROJECT_OPTIONS.create()
        fragment.withArgs("argProject" to project.getCacheKey(), "argRestrictions" to restrictions.toString(),
            "argRestrictedTemplate" to restrictedTemplate?.let { toJson(it) }, "argEditorCurrentPage" to currentPage)
        // Its cmdExecuteAction event is handled only by the screen that opened it.
        fragment.setRequesterId(hashCode().toLong())
        showDialogFragment(fragment, false)
    }

    /** Hides the print overlays on the page: the bleed and the image quality marks. */
    fun hidePrintOverlays() {
        hasImageQualityCheck = false
        editorWebView?.callBridge("printing", "toggle_bleed", "{ show: false }")
        editorWebView?.callBridge("printing", "image_quality_check", "{ show: false }")
    }

    /** Marks the editor loaded: runs the script asked for on load and what waited for the editor. */
    fun onEditorLoaded() {
        editorLoaded = true
        isEditorReady = true
        // The bottom bar's Pages shows the page count of the project as it came (opened from My projects, it is not
        // fetched again).
        updatePageCount()
        // The editor is shown: the config is read again (its layers switch), and the Google fonts when none are loaded.
        lifecycleScope.launch { showEditor() }
        findViewById<View>(R.id.rlLoadingScreen)?.visibility = View.GONE
        // The design made from a photo gets it on its page, filling it, as a picked photo is placed.
        photoToPlace?.let { photo ->
            photoToPlace = null
            getCanvasSize(ProcessAndPlacePhotoCallback(this, photo, MediaPickingFlow.EDITOR_IMAGE, 1f))
        }
        // Loaded while in the background: its loading notification says it is finished (showLoadingProgressNotification).
        loadingNotificationBuilder?.let { builder ->
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { lifecycleScope.launch { showLoadingProgressNotification(it, builder) } }
        }
        onEditorLoadedJs?.let { js ->
            onEditorLoadedJs = null
            editorWebView?.executeJs(js)
        }
        runEditorReadyActions()
    }

    fun onBackPressedHandled(handled: Boolean) {
        backPressHandled = handled
    }

    /**
     * Back closes an open screen or pull-out first; with changes not yet saved it then leaves through
     * [saveAndExit] (asked first), otherwise the editor closes. While a photo is still being uploaded the user is
     * asked to wait for it or cancel it ([CancelUploadDialogBuilder]); a cancel goes on with the back press.
     */
    override fun handleBackPress(): Boolean {
        if (backPressHandled && activeUploads.isNotEmpty()) {
            showAlert(alertCompat(R.string.uploading, null, CancelUploadDialogBuilder(kotlin.jvm.internal.Ref.BooleanRef(), this, arrayOf()) { handleBackPress() }))
            return true
        }
        if (!hasUnsavedChanges) return super.handleBackPress()
        if (!handleBackOnScreen()) saveAndExit(true)
        return true
    }

    /**
     * Asks the editor which page it shows. [isCurrentPage]: asked after a move to a page; [closePopups]: asked
     * once the editor has loaded.
     */
    fun fetchCurrentPage(isCurrentPage: Boolean = false, closePopups: Boolean = false) {
        editorWebView?.callEditorMethod(
            FetchCurrentPageFailure(this, false, isCurrentPage, closePopups),
            "page", "current_id",
            resultCallback = ParseCurrentPageId(this, false, isCurrentPage, closePopups)
        )
    }

    /**
     * The editor shows page [current] (counted from 1): tells the screens, then runs the scripts waiting for the
     * editor's load or for the page move, and shows the bleed in print review.
     */
    fun onHasPage(fromRefreshPageInfo: Boolean, fromMoveToPage: Boolean, fromEditorLoaded: Boolean, current: Int, currentPageId: Long?) {
        currentPage = current

        PostCurrentPageUpdate(this, fromMoveToPage)()
        // A version of the page kept on the device (left unsaved, [storeCurrentVersion]) is offered for restoring.
        CompareStoredHistoryVersionWithCurrentAction(this)()

        if (fromEditorLoaded)
            onEditorLoadedJs?.let { RunEditorLoadedJs(this, it)() }
        if (fromMoveToPage)
            RunPageChangedJs(this)()
        // Moved to the page of a print order under review (handleIntent): its print mode opens.
        if (fromMoveToPage && printReview && printOrder != null && !printReviewFlow.value)
            StartPrintFlowAfterPageMove(this)()

        ShowBleedInPrintReview(this)()
    }

    /**
     * Fetches the project anew (see RefetchProjectBlock), then, with [reloadUi], offers the actions anew; [onFinish]
     * runs in any case.
     */
    fun refetchProject2(reloadUi: Boolean, onFinish: () -> Unit) {
        lifecycleScope.launch {
            RefetchProjectBlock(this@DesignEditorActivity, true) {
                if (reloadUi)
                    updateEditorActions()
                onFinish()
            }()
        }
    }

    /**
     * The editor's web view failed to load [url] ([description], WebViewClient error [errorCode]):
     * reported; while the editor has not loaded yet the user is told it could not be loaded.
     */
    fun onWebViewError(url: String?, description: CharSequence?, errorCode: Int) {
        reportError("editor_web_error", null, JSONObject().put("url", url).put("description", description?.toString()).put("code", errorCode))
        if (!editorLoaded && !isFinishing)
            showLoadError()
    }

    /**
     * The editor set page properties: the project is fetched anew for the latest animation data;
     * with [showProgress] (the animations pull-out waits on it) the loading dialog ends then.
     */
    fun pageDataRefresh(showProgress: Boolean) {
        if (isFinishing || isDestroyed) return
        refetchProject2(false) {
            if (showProgress)
                dismissProgressDialog()
        }
    }

    /** The background remover took an edit: the page's data is fetched again (no progress shown) so the new image shows. */
    fun backgroundRemovalRefresh() = pageDataRefresh(false)

    /** Starts ordering prints of [printPages]: the order screen (request 9002). */
    fun startOrderPrint() = DoWithCleanProjectPrintOrder(this)()

    /** Opens the project's pages pull-out. */
    fun showPages() = DoWithCleanProjectPullOut(this)

    /**
     * Opens the print proof of [printOrder] for [printPages] (all pages when none are chosen);
     * [finalReview] asks for the last confirmation before paying. The proof's answer comes back
     * under the print request code 9002.
     */
    fun openOrderPrintProof(finalReview: Boolean) {
        val project = project ?: return
        val order = printOrder ?: return
        startActivityForResult(
            Intent(this, OrderPrintProofActivity::class.java)
                .putExtra("argProject", project.getCacheKey())
                .putExtra("argPrintPages", printPages ?: project.pages.indices.toList().toIntArray())
                .putExtra("argPrintOrder", toJson(order))
                .putExtra("argPrintFinalReview", finalReview),
            9002
        )
    }

    /**
     * The print review's last step: the proof of [printOrder] in the pull-out (step 3 of 3), whose Continue goes on
     * to the delivery of the order.
     */
    fun showPrintProof() {
        val order = printOrder ?: return
        showPullOut(com.dorderio.app.Screen.PULL_OUT_PRINT_PROOF.create().withArgs(
            "argPrintOrder" to toJson(order),
            "argPrintMirrorEdges" to printMirrorEdges
        ), true)
    }

    /**
     * Renders the proof PDF of the ordered pages with the print's bleed (none with [mirrorEdges]), as the proof screen
     * does (OrderPrintProofActivity.requestPrintProof); [url]: the proof asked for before, when retried.
     */
    fun requestPrintProof(url: String?, mirrorEdges: Boolean) {
        val project = project ?: return
        val order = printOrder ?: return
        val pages = order.project?.pages?.map { id -> project.pages.indexOfFirst { it.id == id } }?.toIntArray()
            ?: printPages ?: project.pages.indices.toList().toIntArray()
        val args = com.dorderio.app.network.DownloadProjectService.createIntent(this, project, Format.PDF, Format.PDF.highQuality, false, pages)
        if (mirrorEdges)
            com.dorderio.app.network.DownloadProjectService.putBleed(args, null, null)
        else
            com.dorderio.app.network.DownloadProjectService.putBleed(args, printBleed, printSlug)
        url?.takeIf { it.isNotEmpty() }?.let {
            args.putExtra("argUrlString", it)
            args.putExtra("item", order.id)
        }
        args.putExtra("print_order", order.serialized)
        startServiceSafely(args)
    }

    override fun onEventMainThread(event: Event) {
        if (handle(event))
            return

        // Events that arrive while the project is being saved for ActionOnSave.DEFER_EVENT wait
        // for the save.
        if (actionOnSave == ActionOnSave.DEFER_EVENT && deferredEvent == null && event.command == "cmdEditorCloseAndGo") {
            deferredEvent = event
            return
        }

        // A redirect asked for while the editor is open (RedirectTarget.go): the editor closes first, then the redirect
        // runs (EditorRedirectHandler; onPageSaved runs it once the closing page has saved).
        val redirect = event.payload as? com.dorderio.app.utilities.RedirectTarget
        if (event.command == "cmdEditorCloseAndGo" && redirect != null) {
            Dorderio.markReopenRequested()
            EditorRedirectHandler(redirect, this, event.text, event.extra, event)()
            return
        }

        // The editor page has loaded (DesignEditorWebViewClient): the project it shows is read from the server
        // when only its id is known, then what waited for the editor runs.
        // The editor page has loaded (DesignEditorWebViewClient): with the project's id known, what the editor's load
        // runs (EditorLoadedListener: the project read from the server when its pages are not known yet), else what
        // waited for the editor.
        if (event.command == "cmdWebViewLoaded" && editorWebView != null && !editorLoaded) {
            if (projectId != null)
                EditorLoadedListener(this)(null, null, null)
            else
                onEditorLoaded()
        }

        super.onEventMainThread(event)
        // The layers screen is the pull-out's own: once its close has taken it out, the pull-out closes too (it stayed
        // open and empty)
        if (event.command == "cmdHideLayers") togglePullOutPicker(false)
    }

    /**
     * The editor's own events: what the user picked in a picker goes onto the page. Returns true when the event was
     * handled here.
     */
    fun handle(event: Event): Boolean {
        when (event.command) {
            // The print review's proof step (PullOutPrintProof) asks for the order's proof PDF; its answer comes as
            // cmdPrintPdfDownloaded.
            "cmdCheckProof" -> {
                requestPrintProof(event.text, event.flag == true)
                return true
            }
            // An option picked in the project's options sheet (showProjectOptions): it runs once the project is saved.
            "cmdExecuteAction" -> {
                if (event.value != hashCode()) return false
                val action = when (event.payload as? com.dorderio.app.widget.Action) {
                    com.dorderio.app.widget.Action.SCHEDULE -> ActionOnSave.SCHEDULE
                    com.dorderio.app.widget.Action.PRINT, com.dorderio.app.widget.Action.ORDER_PRINT -> ActionOnSave.PRINT
                    com.dorderio.app.widget.Action.DOWNLOAD -> ActionOnSave.DOWNLOAD
                    com.dorderio.app.widget.Action.SHARE, com.dorderio.app.widget.Action.EXPORT -> ActionOnSave.SHARE
                    com.dorderio.app.widget.Action.CONVERT -> ActionOnSave.CONVERT
                    com.dorderio.app.widget.Action.RESIZE -> ActionOnSave.RESIZE
                    com.dorderio.app.widget.Action.VIEW -> ActionOnSave.VIEW
                    // The user is asked first: the design's changes go with its template ([ChangeTemplateAlert]).
                    com.dorderio.app.widget.Action.CHANGE_TEMPLATE -> {
                        showAlert(alertCompat(R.string.changing_the_design_template_will_reset_your_changes_are_you_sure_q, R.string.change_template_q, ChangeTemplateAlert(this)))
                        return true
                    }
                    // These run at once, as the project list runs them (ProjectsOnEventMainThread): the copy is made
                    // on the server, a deleted design closes the editor (cmdDeleteProject), the others open their screen.
                    com.dorderio.app.widget.Action.DUPLICATE -> return true.also { lifecycleScope.launch { duplicateProject() } }
                    com.dorderio.app.widget.Action.DELETE, com.dorderio.app.widget.Action.ARCHIVE -> return true.also { project?.deleteProject(this) }
                    com.dorderio.app.widget.Action.TEAM_UP -> return true.also {
                        if (!com.dorderio.app.utilities.hasPlusOrCompanyAccess) showUpgrade("Team Up from editor")
                        else startActivity<TeamActivity>("argProject" to project?.getCacheKey())
                    }
                    com.dorderio.app.widget.Action.SETTINGS -> return true.also { startActivity<ProjectSettingsActivity>("argProject" to project?.getCacheKey()) }
                    // The merge list opens in a screen of its own: a design picked there opens in a new editor, this one
                    // closing first (cmdDestroyEditor), as from the page order's container (PageOrderOnPageOpen).
                    com.dorderio.app.widget.Action.MERGE -> return true.also {
                        startActivity(com.dorderio.app.Screen.USER_PDFS.intent.setClass(this, com.dorderio.app.activity.EventAwareContainerActivity::class.java)
                            .putExtra("item", androidx.core.os.bundleOf("argProject" to project?.getCacheKey(),
                                "argPdfConvertAction" to com.dorderio.app.network.PdfConvertService.Action.MERGE_PDF.ordinal)))
                    }
                    else -> return false
                }
                performSaveAction(action, false)
                return true
            }
            // Another editor is about to open (its starter tells the open one to close), or the design shown was deleted
            // (More's Delete): at the next turn of the main loop (a screen of this editor, e.g. its page order, may be
            // starting the new one), this one lets go of the shared web view, before the new editor takes it, and closes.
            "cmdDestroyEditor", "cmdDeleteProject" -> {
                if (event.command == "cmdDeleteProject" && event.project != project) return false
                com.dorderio.core.base.runDelayed(0L, DestroyEditorAction(this))
                com.dorderio.core.base.runDelayed(0L, FinishActivityCallback(this))
                return true
            }
            // The project was fetched again elsewhere (updateCachedProject: the Pages pull-out after a page is deleted):
            // the editor takes it, and its Pages shows the page count.
            "cmdUpdateProjectInEditor" -> {
                if (event.project?.encodedId != project?.encodedId) return false
                project = event.project
                updatePageCount()
                return true
            }
            // The licence payment (PullOutMediaLicensePayment) licensed the cart's media: once no background removal
            // runs, the cart is emptied and what waited for the licence goes on ([ClearShoppingCartIfEmpty], SaveOrExitCheck).
            "cmdOnLicensed" -> {
                if (event.value != hashCode()) return false
                ClearShoppingCartIfEmpty(this, event)()
                return true
            }
            // The order went on past delivery (PullOutPrintProof): print mode ends.
            "cmdCancelPrintFlow" -> {
                hidePullOutPicker()
                closePrinting()
                return true
            }
            // The layers screen asks for the page's layers (SimpleEditor.requestLayers, with this screen's hashCode): the
            // page's elements are read and prepared (PrepareLayersFromJson), then shown (LayersPrepared); a failure shows
            // none ([ShowLayersOnElementsError]).
            "cmdRequestLayers" -> {
                if (event.value != hashCode()) return false
                editorWebView?.callEditorMethod(ShowLayersOnElementsError(this), "page", "get_elements", PrepareLayersFromJson(this))
                return true
            }
            // The colour pull-out asks for the design's colours: they are read from the page's elements
            // (ShowColorsFromElements); a failure shows none (ShowColorsErrorAction).
            "cmdRequestColors" -> {
                editorWebView?.callEditorMethod(ShowColorsErrorAction(this), "page", "get_elements", ShowColorsFromElements(this))
                return true
            }
            // A text edited in the layers list (its element holds the new text), or the selected one in the text
            // pull-out (the event's text), goes onto the page, unless a newer text follows first (TextUpdateAction).
            "cmdTextChanged" -> {
                val element = event.payload as? EditorElement ?: selectedElement?.apply { text = event.text } ?: return false
                val text = element.text ?: return false
                pendingText = text
                com.dorderio.core.base.runDelayed(300L, TextUpdateAction(text, this, element))
                return true
            }
            // The font pull-out's size slider (TextSizeChange): the page's selected texts take the size once the slider
            // is let go of, or at once when no layers list shows it meanwhile (as LineHeightChange).
            "cmdTextSizeChanged" -> {
                if (event.flag == true || layersFragment == null)
                    editorWebView?.updateSelection("{'font': {'size': ${event.progress}}}")
                return true
            }
            // A font picked in the font pull-out (FontPicker): the page's selected texts take its family and style;
            // EditorActivity's handler then marks the bold and italic it has.
            "cmdFontSelected" -> {
                val font = event.payload as? com.dorderio.app.model.FontSettings ?: return false
                editorWebView?.updateSelection(org.json.JSONObject().put("font", org.json.JSONObject().put("family", font.family.name)
                    .put("style", "italic".takeIf { font.italic }).put("weight", font.weight)).toString())
                return false
            }
            "cmdMediaSelected" -> {
                // A picked video goes onto the page, or is uploaded first ([ProceedLambda]).
                if (event.pickingFlow == MediaPickingFlow.EDITOR_VIDEO) {
                    val video = event.media ?: event.payload as? Media ?: return false
                    ProceedLambda(video, this, event, isPendingUpdate)()
                    return true
                }
                if (event.pickingFlow != MediaPickingFlow.EDITOR_IMAGE && event.pickingFlow != MediaPickingFlow.EDITOR_BACKGROUND)
                    return false
                // PhotoPickedAction hands a replacing photo on to the layers screen (its hashCode as value).
                if (layersFragment != null && event.value == layersFragment.hashCode())
                    return false
                val photo = event.media ?: event.payload as? Media ?: return false
                // The image the picker was opened to replace (showPhotoPicker's editorText), none when it adds one.
                if (event.pickingFlow == MediaPickingFlow.EDITOR_IMAGE) photo.willReplaceSvgId = editorText
                PhotoPickedAction(photo, event, this)()
                return true
            }
            // A video of the brand kit (an upload of the video picker, VideoUploadService) goes onto the page.
            "cmdBrandKitElementSelected" -> {
                // A text of the text picker's My assets goes onto the page, in its font and colour
                // ([AddLibraryTextToCanvasSizeCallback]).
                val text = event.payload as? com.dorderio.app.model.BrandKitText
                if (text != null && (event.secondaryPayload as? com.dorderio.app.fragments.library.BrandKitContext)?.isEditor == true)
                    return true.also { closePullOutPicker(); getCanvasSize(AddLibraryTextToCanvasSizeCallback(text, this)) }
                if (event.pickingFlow != MediaPickingFlow.EDITOR_VIDEO) return false
                val video = (event.payload as? BrandKitAsset)?.media ?: return false
                ProceedLambda(video, this, event, isPendingUpdate)()
                return true
            }
            "cmdElementSelected" -> {
                // A background of the restriction list comes as its address only.
                if (event.payload == RestrictedContentType.background) {
                    val element = EditorElement("background", ElementType.background).apply { url = event.text }
                    SetBackgroundAction(this, element)()
                    return true
                }
                // An image, logo or icon of the restriction list (its address; is it a vector: flag) takes the place of
                // the selected element's; the element is selected again once the page has made its content
                // ([ReplaceVectorOrImageCallback]).
                if (event.payload == RestrictedContentType.image || event.payload == RestrictedContentType.logo || event.payload == RestrictedContentType.icon) {
                    val element = selectedElement ?: selectedElements.firstOrNull() ?: return false
                    editorWebView?.updateElement(element.id, JSONObject().put("source", JSONObject().put("url", event.text))
                        .put("is_vector", event.flag == true).put("keep_box_size", true).toString())
                    eventBus?.request("design.${element.type.nameLowercase}.create.content", ReplaceVectorOrImageCallback(this, element))
                    return true
                }
                val element = event.payload as? EditorElement ?: return false
                closePullOutPicker()
                when (element.type) {
                    ElementType.shape -> getCanvasSize(AddShapeToCanvasAction(this, element))
                    ElementType.text -> getCanvasSize(AddTextWithSizeAction(this, element))
                    ElementType.background -> SetBackgroundAction(this, element)()
                    // Stickers, icons and stock images; a paid one comes back here once the project is saved (the
                    // held event is then the one handled).
                    else -> getCanvasSize(AddElementToCanvasAction(element, this, deferredEvent, event))
                }
                return true
            }
        }
        return false
    }

    /**
     * Reads the size of the page's canvas from the editor's template (design.get) and hands it to [andDo]
     * ([parseCanvasSize]; an answer that is no JSON object is reported and gives none, [DesignGetJsonCallback]).
     */
    fun getCanvasSize(andDo: (Size) -> Unit) {
        val viewer = editorWebView ?: return
        viewer.getElementJson("template", onError = {
            onCanvasSizeError(it)
            parseCanvasSize(null, andDo)
        }, onResult = DesignGetJsonCallback(viewer, { parseCanvasSize(it, andDo) }, "template"))
    }

    /** Places the picked [video] on the page, fitted into the canvas ([ProcessAndPlaceVideoCallback]). */
    fun placeSelectedVideos(video: Media, flow: MediaPickingFlow?) {
        getCanvasSize(ProcessAndPlaceVideoCallback(this, video, flow ?: MediaPickingFlow.EDITOR_VIDEO))
    }

    /**
     * Adds [video] (its address; a YouTube video by its link) to the canvas of [canvasSize], fitted into it as a
     * photo is; the new layer follows ([AddVideoToCanvasLayerAdded]).
     */
    fun addVideoToCanvas(video: Media, canvasSize: Size) {
        val isYouTubeVideo = video.type == Media.typeYouTubeVideo
        val (joSize, joPosition) = getFittedSizeAndOffset(video.size, canvasSize, 0.65f)
        val joSource = JSONObject().put("url", video.url ?: video.fileUrl)
        val params = JSONObject()
            .put("source", joSource)
            .put("youtube", isYouTubeVideo)
            .put("thumb_src", video.thumbUrl)
            .put("size", joSize)
            .put("position", joPosition)
        editorWebView?.addAsset(AddVideoToCanvasError(this), BrandKitAssetType.VIDEO.nameLowercase, params.toString(),
            AddVideoToCanvasLayerAdded(isYouTubeVideo, video, this))
    }

    /** A picked photo becomes a new layer: the picker makes way for the page it goes on. */
    fun addPhotoLayer() {
        hidePullOutPicker()
    }

    /**
     * Places the picked [photo] on the page, fitted into the canvas ([ProcessAndPlacePhotoCallback]); one picked for
     * the background or for an image (Replace image, its [Media.willReplaceSvgId]) takes its place, sent as its base64 copy ([updateRelevantImageWithPhoto]); a photo with no file of
     * the device (a stock photo) by its address, as [addPhotoToCanvas] adds one, and a paid one goes into the licence's
     * cart, as [AddImageSuccessCallback] does.
     */
    fun placeSelectedPhotos(photo: Media, flow: MediaPickingFlow) {
        val replacing = flow == MediaPickingFlow.EDITOR_BACKGROUND || photo.willReplaceSvgId != null
        if (replacing && photo.fileUrl == null) {
            setImage(photo, flow, false, "", if (flow == MediaPickingFlow.EDITOR_BACKGROUND) JSONObject().put("url", photo.thumbUrl)
                else JSONObject().put("source", JSONObject().put("url", photo.thumbUrl)).put("keep_box_size", true))
            if (photo.paid && photo.purchaseJson != null) {
                cacheImageData(photo, photo.willReplaceSvgId ?: "background", true)
                showLicensePaymentIfNeeded()
            }
        } else if (replacing)
            doAsync(lifecycleScope) { updateRelevantImageWithPhoto(photo, "BASE64_${java.util.UUID.randomUUID()}", flow, false) }
        else
            getCanvasSize(ProcessAndPlacePhotoCallback(this, photo, flow, 0.65f))
    }

    /**
     * The picked [media] ([params]: its image, [applyPhotoToEditor]) goes onto the page: the background it was picked
     * for takes it ([SetImageBackgroundAction]), another element by its id; back is free again.
     */
    fun setImage(media: Media, flow: MediaPickingFlow, justLicensed: Boolean, uploadId: String, params: JSONObject) {
        activeUploads.remove(uploadId)
        onBackPressedHandled(false)
        updateEditorActions()
        val id = media.willReplaceSvgId ?: "background"
        if (flow == MediaPickingFlow.EDITOR_BACKGROUND || id == "background")
            SetImageBackgroundAction(this, params, id)()
        else
            editorWebView?.updateElement(id, params.toString())
    }

    /** The picked photo's copy is on its way to the page: until the editor has it ([setImage]), back asks to wait or cancel. */
    fun showTransientPhoto() = addLocalPhoto()

    /** The picked photo's file could not be read: the user is told. */
    fun showPhotoPlaceholder() = addImageFallback()

    /** The picked photo could not be sent to the page ([handlePhotoUpdateFailure]): the user is told. */
    fun handleUpdateError(t: Throwable) = handleAddPhotoFailure(false, t)

    /** Adds [photo] to the canvas of [canvasSize] off the main thread ([addPhotoToCanvas]). */
    fun addPhotoToCanvas(photo: Media, canvasSize: Size, scaleFactor: Float, flow: MediaPickingFlow?) {
        doAsync(lifecycleScope) { addPhotoToCanvas(photo, canvasSize, scaleFactor, this@DesignEditorActivity, flow) }
    }

    /** Asks the editor to add the image of [joSource] ([addImageToCanvas]). */
    fun addImage(joSource: JSONObject, photo: Media, joSize: JSONObject?, joPosition: JSONObject, editor: DesignEditorActivity, base64UploadId: String, flow: MediaPickingFlow?) {
        addImageToCanvas(editor, joSource, photo, joSize, joPosition, base64UploadId, flow)
    }

    /** The picked photo's file could not be read: the user is told. */
    fun addImageFallback() {
        showErrorMessage(this)
    }

    /** A local photo is being added and uploaded: until the editor has it ([AddImageErrorCallback]), back asks to wait or cancel ([handleBackPress]). */
    fun addLocalPhoto() {
        onBackPressedHandled(true)
        updateEditorActions()
    }

    /** Adding an image failed; when its upload was still tracked ([alerted]) the editor's state is rolled back. */
    fun reportAddImageFailure(alerted: Boolean, e: Throwable) = handleAddPhotoFailure(alerted, e)

    /** Uploads the photo just placed, so the page's copy becomes the uploaded one ([UploadPhotoAction]). */
    fun uploadPhoto(flow: MediaPickingFlow, photo: Media) {
        UploadPhotoAction(this, photo, EditorUploader.PhotoResizingLogic.Editor, flow)()
    }

    /**
     * Follows the element of [licenseable] when the editor turns its image into a layout box (its id changes,
     * [DesignEditorActivityListenForImageToLayoutBoxConversion1]). No file gives the name of that editor event, so
     * nothing is registered.
     */
    fun listenForImageToLayoutBoxConversion(licenseable: Licenseable, type: String) {
        Logger2.debug("Editor: $type ${licenseable.willReplaceSvgId} placed (its layout box event is not known)")
    }

    /**
     * The stock [element] is about to be placed (its [Licenseable.willReplaceSvgId] set): no file tells where its image
     * data is sent, so it is only logged (see README).
     */
    fun sendImagesData(element: Licenseable) {
        Logger2.debug("Editor: ${element.provider} ${element.licenseId} to be placed (replacing ${element.willReplaceSvgId})")
    }

    /** Nothing stays selected, e.g. before the page selects the vector just placed ([PlaceVectorOrImageSvgIdHandler]). */
    fun deselectAll() = clearSelection()

    /** The paid media placed on the page and not licensed yet ([cacheImageData]): the licence payment's cart. */
    val shoppingCart = ArrayList<Licenseable>()

    /** The [shoppingCart]'s media are licensed: the cart is emptied, then [andThen] runs ([ClearShoppingCartAction]). */
    fun clearShoppingCart(andThen: () -> Unit) {
        shoppingCart.clear()
        ClearShoppingCartAction(this, andThen)()
    }

    /** Deletes the element [id] from the page (an upload cancelled, [CancelUploadConfirmed]). */
    fun deleteElement(id: String) {
        editorWebView?.runElementAction(id, "delete")
    }

    /** Keeps the element [id] as the one [licenseable]'s licensed image replaces; it goes into the [shoppingCart]. */
    fun cacheImageData(licenseable: Licenseable, id: String, useIdAsCacheRemainder: Boolean) {
        licenseable.willReplaceSvgId = id
        pendingIds += id
        shoppingCart += licenseable
    }

    /** A licensed image is placed only once licensed: the licence payment is offered ([showLicensePaymentIfNeeded]). */
    fun obtainLicenseAndPlaceOnCanvas(licenseable: Licenseable, flow: MediaPickingFlow? = null, purchaseIfNeeded: Boolean = false) {
        if (purchaseIfNeeded)
            showLicensePaymentIfNeeded()
    }

    /** Shows the licence payment pull-out for the paid media on the page; true when shown. */
    fun showLicensePaymentIfNeeded(): Boolean {
        if (isFinishing || shoppingCart.isEmpty()) return false
        val screen = com.dorderio.app.Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create()
        screen.ensureArguments().putJson("argLicenseables", shoppingCart, com.dorderio.app.fragments.editor.LicenseablesListToken())
        showPullOut(screen, true)
        return true
    }

    /** A background removal asked for before the image was placed starts on its layer [toLayerId] after [delay] ms. */
    fun startBackRemovalIfPending(delay: Long, toLayerId: String) {
        if (!backRemovalPending) return
        backRemovalPending = false
        com.dorderio.core.base.runDelayed(delay, StartPendingBackRemoval(this, toLayerId))
    }

    /** Puts the edited text of [element] on the page, as its content ([TextUpdateAction]). */
    fun applyElementText(element: EditorElement) {
        editorWebView?.updateElement(element.id, JSONObject().put("content", element.text.orEmpty()).toString())
    }

    /** The lock a save of the project's file holds while it runs ([EditorLoadedListener]); none is kept here. */
    var fileSaver: Any? = null

    /** Reads the template's restrictions, as More does ([showProjectOptionsAfterTemplate]), when the editor told no project. */
    fun loadRestrictions() {
        val template = project?.template ?: return
        lifecycleScope.launch {
            val response = repository.fetchUserProfile(template)
            restrictedTemplate = response.data?.toString()?.fromJsonOrNull(EditorRestrictedTemplateTypeToken(), "")
        }
    }

    /**
     * Adds the text [element] (a standard text, its id the StandardText name) to the canvas of [canvasSize]; [andDo]
     * runs once it is on the page ([AddTextToCanvasLayerAdded]).
     */
    fun addTextToCanvas(element: EditorElement, canvasSize: Size, andDo: (() -> Unit)?) {
        val standard = try { StandardText.valueOf(element.id) } catch (e: IllegalArgumentException) { StandardText.BODY }
        val text = element.text?.takeUnless { it.isBlank() } ?: getString(standard.textId)
        val (joSize, joPosition) = getFittedSizeAndOffset(Size(100f, 15f), canvasSize, 0.65f)
        val joSource = JSONObject()
            .put("content", text)
            .put("font", JSONObject().put("size", canvasSize.currentHeight * standard.editorTextSizeFactor / 2f))
            .put("size", joSize)
            .put("position", joPosition)
        editorWebView?.addAsset(AddTextToCanvasError(this), "text", joSource.toString(), AddTextToCanvasLayerAdded(this, andDo))
    }

    /**
     * Reads the element [id] from the page and hands it, with its layers, to [callback] ([PrepareLayersJsonCallback]);
     * an empty list when it can't be read.
     */
    fun prepareLayers(id: String, callback: (List<EditorElement>) -> Unit) {
        val page = project?.pages?.getOrNull(currentPage - 1) ?: project?.pages?.firstOrNull()
        if (page == null) {
            callback(emptyList())
            return
        }
        editorWebView?.getElementJson(id, onError = PrepareLayersOnError(id, this, page.id, callback), onResult = PrepareLayersJsonCallback(this, id, page, callback))
    }

    /**
     * Prepares [layers] (read from the page) for the layers screen off the main thread; [onResult] gets them on the
     * main thread ([PrepareLayers3Callback]), an empty list when their preparation fails ([PrepareLayers3Empty]).
     */
    fun prepareLayers(layers: List<EditorElement>, inSelection: Boolean = false, onResult: (List<EditorElement>) -> Unit) {
        doAsync(lifecycleScope) {
            try {
                prepareLayers(this, layers, inSelection, restrictions, null, 0) { PrepareLayers3Callback(this, this@DesignEditorActivity, onResult)(it) }
            } catch (e: Throwable) {
                if (e is java.util.concurrent.CancellationException) throw e
                Logger2.logException(Log.ERROR, e)
                uiThread(PrepareLayers3Empty(onResult))
            }
        }
    }

    /** The editor's elements of [jaElements] (the page's JSON of them); [track]: as [ElementFromJsonMapper]. */
    fun getElementsFromJson(jaElements: JSONArray, track: Boolean): List<EditorElement> =
        (0 until jaElements.length()).mapNotNull { i -> jaElements.optJSONObject(i)?.let(ElementFromJsonMapper(this, track)) }

    /** The layers screen (Layers, see [layersFragment]) is the editor's picker: it shows the page shown, once the project is loaded. */
    override fun createPickerFragment(pullOut: Boolean): ScreenFragment? = project?.let {
        com.dorderio.app.Screen.SIMPLE_EDITOR.create().withArgs("argProject" to it.getCacheKey(), "argEditorCurrentPage" to currentPage)
    }

    /** Elements picked in the layers list become the page's selection too, so what the actions change reaches them. */
    override fun onElementsSelected(elements: Set<EditorElement>) {
        editorWebView?.callBridge("design", "select", elements.joinToString(transform = SelectEditorElementId))
        super.onElementsSelected(elements)
    }

    /**
     * Deletes [elements] from the page (design.delete of each); the selection and the layers follow ([fromUser]: the
     * user's Delete; the page's history tells the change).
     */
    fun deleteElements(elements: List<EditorElement>, fromUser: Boolean) {
        elements.forEach { editorWebView?.runElementAction(it.id, "delete") }
        clearSelection()
        onLayersChanged()
    }

    /** Handles an event that was held back (until the project was saved or loaded) as if it came now. */
    fun handleEvent(event: Event) = onEventMainThread(event)

    override fun onResume() {
        super.onResume()
        // The loading notification shown while this screen was in the background goes (cancelLoadingNotification).
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { cancelLoadingNotification(it) }
    }

    override fun onStop() {
        super.onStop()
        // Left while the editor still loads: a notification shows the loading (createAndShowLoadingNotification).
        if (!editorLoaded)
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.let { lifecycleScope.launch { createAndShowLoadingNotification(it) } }
    }

    /** The device's night mode changed: the user may save and reopen the design in the new theme ([ShowThemeChangedAlert]). */
    override fun onConfigChangedDelayed() = ShowThemeChangedAlert(this)()

    override fun onDestroy() {
        networkCallback?.let { unregisterNetworkCallback(it) }
        // The web view is shared with later editor screens, so it must not stay in this one.
        destroyEditor()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The print and export screens hand back the project as they left it (its pages, kept aside by the cache key
        // only while a copy holding that key lives, may be gone: then the editor keeps its own).
        if ((requestCode == 9001 || requestCode == 9002) && data != null)
            data.readProject()?.takeIf { it.pages.isNotEmpty() }?.let { project = it }

        if ((requestCode == 9001 || requestCode == 9002) && resultCode == RESULT_OK && data != null)
            handleIntent(data)
    }

    /**
     * The print order screen handed the order back (argPrintOrder, its argPrintPages, the last of them as
     * argEditorCurrentPage): the editor reviews it for printing on that page ([StartPrintFlowOnShownPage]),
     * after moving there when another page is shown ([StartPrintFlowAfterPageMove]); an editor opened with the order
     * does so once loaded, on that page ([StartPrintFlowOnceLoaded]).
     */
    fun handleIntent(data: Intent) {
        val order = data.extras?.getJson<PrintOrder>("argPrintOrder") ?: return
        printOrder = order
        printPages = data.getIntArrayExtra("argPrintPages") ?: printPages
        printReview = true
        val printPage = data.getIntExtra("argEditorCurrentPage", currentPage)
        val pageId = project?.pages?.getOrNull(printPage - 1)?.id
        if (!editorLoaded)
            doWhenEditorReady(StartPrintFlowOnceLoaded(this, printPage))
        else if (printPage == currentPage || pageId == null)
            StartPrintFlowOnShownPage(this)()
        else
            moveToPage(pageId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("argProjectId", projectId)
        outState.putInt("argEditorCurrentPage", currentPage)
        outState.putLong("argFolderId", folderId)
        printPages?.let { outState.putIntArray("argPrintPages", it) }
    }

    /** Animations: a project not read yet is fetched first, then the animations pull-out opens ([OnAnimationsAction]). */
    override fun showAnimations() {
        if (project != null)
            openAnimations()
        else {
            showProgressDialog(R.string.loading)
            refetchProject2(false, OnAnimationsAction(this))
        }
    }

    /** The animations pull-out shows the project's pages from the current one. */
    override fun animationsArgs(): Array<Pair<String, Any?>> =
        arrayOf("argProject" to project?.getCacheKey(), "argEditorCurrentPage" to currentPage)

    /** Nothing is kept of the pull-out: [layersFragment] is the layers screen only while the pull-out shows it. */
    override fun onPullOutHidden() = Unit

    override fun undo() {
        editorWebView?.callBridge("history", "undo")
    }

    override fun redo() {
        editorWebView?.callBridge("history", "redo")
    }

    override fun logEvent(event: String?, message: String?, data: JSONObject?) {
        Logger2.log("$event: ${message.orEmpty()} ${data ?: ""}")
    }

    /**
     * The action goes on to the open pull-outs (Layers, video parts) through the
     * cmdElementActionSelected event processElementAction posts; the cell shows its new state.
     */
    override fun handleElementAction(item: ElementAction, value: Int, fromUser: Boolean, elements: List<EditorElement>, reloadCell: () -> Unit): Boolean {
        if (item.actionType == com.dorderio.app.model.ElementActionType.Delete) {
            DeleteElementsAction(elements, this)()
            return true
        }
        // Ungroup asks first; its Ungroup explodes the group on the page and tells the layers then
        // ([UngroupConfirmAlert]).
        if (item.actionType == com.dorderio.app.model.ElementActionType.Ungroup) {
            showAlert(alertCompat(R.string.are_you_sure_q, R.string.action_ungroup, UngroupConfirmAlert(this, item, elements, value)))
            return false
        }
        // A colour opens the colour pull-out and a link its dialog: what is picked goes onto the page through the
        // action's handler; a YouTube video opens in the app or the browser.
        val element = item.element
        when (item.actionType) {
            com.dorderio.app.model.ElementActionType.TextColor, com.dorderio.app.model.ElementActionType.FillColor ->
                loadAndShowInPulloutPicker(element.fillColor, element.type, element.colorOptions(), listener = ElementFillColorPicked(elements, item, reloadCell, this))
            com.dorderio.app.model.ElementActionType.HighlightColor ->
                loadAndShowInPulloutPicker(null, element.type, element.colorOptions(), listener = TextHighlightColorPicked(elements, this))
            com.dorderio.app.model.ElementActionType.VectorFillColor ->
                loadAndShowInPulloutPicker(element.vectorShapes?.getOrNull(item.shapes)?.fillColor, element.type, element.colorOptions(), listener = VectorShapeFillColorPicked(elements, item, reloadCell, this))
            com.dorderio.app.model.ElementActionType.StrokeColor ->
                loadAndShowInPulloutPicker(element.strokeColor, element.type, element.colorOptions(), listener = ElementStrokeColorPicked(elements, item, reloadCell, this))
            com.dorderio.app.model.ElementActionType.AddLink ->
                editTextDialog(item.label, getString(R.string.enter_your_link_here), etPreset = element.link, inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI, onSubmit = SetElementLink(this))
            com.dorderio.app.model.ElementActionType.RemoveLink -> SetElementLink(this)("")
            // Replace opens the element's restricted options when it has some ([DesignEditorActivityShowRestrictedPicker]), else
            // the photo picker for the element; a background's offers the backgrounds too (pickPhotoAfterCompany).
            com.dorderio.app.model.ElementActionType.ReplaceImage -> if (!DesignEditorActivityShowRestrictedPicker(element, this)())
                lifecycleScope.launch { pickPhotoAfterCompany(element.id, element.type == ElementType.background, false) }
            // A logo's or icon's Replace opens its restricted options alike (their tab); the one picked takes its place.
            com.dorderio.app.model.ElementActionType.ReplaceElement -> DesignEditorActivityShowRestrictedPicker(element, this)()
            // A text's Replace opens the text picker to replace it (the text picked goes to it, as the selected
            // element), once the company is read again ([pickTextAfterCompany]).
            com.dorderio.app.model.ElementActionType.ReplaceText -> {
                selectedElement = element
                lifecycleScope.launch { pickTextAfterCompany(true, false) }
            }
            // The font pull-out, with its size slider (TextSizeChange).
            com.dorderio.app.model.ElementActionType.TextFont, com.dorderio.app.model.ElementActionType.FontSize -> showFontPicker(element, false)
            com.dorderio.app.model.ElementActionType.ViewVideo -> lifecycleScope.launch { openYouTube(item) }
            // With no layers list open to edit it in, the text opens in the text pull-out, as a double tap does.
            com.dorderio.app.model.ElementActionType.EditText -> if (layersFragment == null) editElement(element, false)
            // Opacity, a stroke's width and a text's spacings (a slider for each of its spacings) show their sliders
            // in the secondary tools; what is slid or typed goes onto the page through each slider's handler.
            com.dorderio.app.model.ElementActionType.Opacity, com.dorderio.app.model.ElementActionType.Stroke, com.dorderio.app.model.ElementActionType.SpacingAll -> {
                val tools = showSecondaryTools(when (item.actionType) {
                    com.dorderio.app.model.ElementActionType.Opacity -> R.layout.editor_opacity_picker
                    com.dorderio.app.model.ElementActionType.Stroke -> R.layout.editor_stroke_picker
                    else -> R.layout.editor_spacing_picker
                }, false) as? ViewGroup
                val text = element.textSettings
                for (action in item.subActions.ifEmpty { listOf(item) }) {
                    tools ?: break
                    val (start, listener) = when (action.actionType) {
                        com.dorderio.app.model.ElementActionType.Opacity -> element.opacity * 100 to OpacityChangeHandler(elements, this, item, reloadCell)
                        com.dorderio.app.model.ElementActionType.Stroke -> (element.strokeWidth ?: 0f) to StrokeWidthChange(elements, this, item)
                        com.dorderio.app.model.ElementActionType.ParagraphSpacing -> (text?.paragraphSpacing ?: 0f) to TextSpacingChange(elements, this, item)
                        com.dorderio.app.model.ElementActionType.LineSpacing -> (text?.lineHeight ?: 0f) to LineHeightChange(elements, this, item)
                        com.dorderio.app.model.ElementActionType.WordSpacing -> (text?.wordSpacing ?: 0f) to WordSpacingChange(elements, this, item)
                        com.dorderio.app.model.ElementActionType.LetterSpacing -> (text?.letterSpacing ?: 0f) to LetterSpacingChange(elements, this, item)
                        else -> (text?.indent ?: 0f) to TextIndentChange(elements, this, item)
                    }
                    val row = layoutInflater.inflate(R.layout.editor_slider, tools, false).also { tools.addView(it) }
                    row.findViewById<android.widget.TextView>(R.id.tvLabel).text = action.describe(this)
                    row.findViewById<android.widget.SeekBar>(R.id.sbValue).bindToTextField(row.findViewById(R.id.etValue), 0, 100, 100, start, listener = listener)
                }
            }
            else -> {}
        }
        reloadCell()
        return true
    }

    override fun onLicenseChanged() {
        updateEditorActions()
    }

    override fun onElementsChanged() {
        updateEditorActions()
    }

    override fun onPickerShown() {
        hasPendingSelection = false
    }

    override fun clearSelection() {
        selectedElements = listOf()
        selectedElement = null
        onSelectionChanged()
    }

    override fun onSelectionChanged() {
        updateEditorActions()
    }

    override fun onLayersChanged() {
        Event("cmdRequestLayers").postDelayed(0L)
    }

    override fun clearActionState() {
        currentAction = null
    }

    /** Shows the project's page count on the bottom bar's Pages button. */
    fun updatePageCount() {
        bottomBarPage.value = project?.pages?.size ?: 0
    }

    /** Offers the actions that apply to the selected elements; with none, their row gives way to the bars. */
    fun updateEditorActions() {
        val actions = getApplicableActionsForElements(selectedElements, false)
        setItems(actions)
        if (actions.isEmpty())
            toggleActions(false)
    }

    companion object {
        @JvmStatic
        fun onEditorLoaded(activity: DesignEditorActivity) = activity.onEditorLoaded()

        /**
         * A request the editor page makes while it is still loading ([url]); it is written to the
         * log so the load can be followed there.
         */
        fun checkTextForKeywords(activity: DesignEditorActivity, url: String?) {
            if (url != null && !activity.editorLoaded)
                Logger2.verbose("Editor loading: $url")
        }

        /**
         * The editor page's history moved ([name]: editor.history.change, undo, redo or reload;
         * [args] its state): [edited] = the design now differs from the saved one (a reload brings
         * the saved one back), which makes the save flow save before its next step.
         */
        @JvmStatic
        fun onHistoryReceived(activity: DesignEditorActivity, name: String, args: JSONObject, edited: Boolean) {
            Logger2.debug("Editor $name: $args")
            activity.hasUnsavedChanges = edited
        }

        /**
         * The size (JSON width and height) of an element of [size] fitted into [scaleFactor] of the
         * canvas, keeping its ratio, and the position (JSON x and y) that centres it on the canvas.
         */
        @JvmStatic
        fun getFittedSizeAndOffset(size: Size, canvasSize: Size, scaleFactor: Float = 1f): Pair<JSONObject, JSONObject> {
            val fitted = aspectFitSize(size, canvasSize, scaleFactor)

            val joSize = JSONObject()
                .put("width", fitted.currentWidth)
                .put("height", fitted.currentHeight)
            val joPosition = JSONObject()
                .put("x", (canvasSize.currentWidth - fitted.currentWidth) / 2f)
                .put("y", (canvasSize.currentHeight - fitted.currentHeight) / 2f)

            return joSize to joPosition
        }

        /**
         * The editor page selected the element [id] (null: none): its details are read from the
         * page and it becomes the selection, whose actions are then offered.
         */
        @JvmStatic
        fun onEditorElementSelected(activity: DesignEditorActivity, id: String?) {
            if (id == null) {
                activity.clearSelection()
                return
            }

            val viewer = activity.editorWebView ?: return
            viewer.getElementJson(id, onError = { activity.reportError("editor_error", it, null) }) { json ->
                val joElement = try {
                    JSONObject(json)
                } catch (e: JSONException) {
                    activity.reportError("editor_error", e, null)
                    return@getElementJson
                }

                ElementFromJsonMapper(activity, false)(joElement)?.let { element ->
                    activity.onSelected(listOf(element), false)
                }
            }
        }

        /**
         * The layers of [nodes] (just read from the page) for the layers screen; [element]'s inner layers are not
         * read from the page (see README).
         */
        @JvmStatic
        suspend fun prepareLayers(context: AsyncContext<DesignEditorActivity>, nodes: List<EditorElement>, inSelection: Boolean, restrictions: JSONObject, element: EditorElement?, recursionLevel: Int, callback: suspend (List<EditorElement>) -> Unit) {
            callback(nodes)
        }

        /**
         * Removes the background of the image element [id]: the element is read from the page and its Remove
         * background action runs ([RemoveBackgroundActionFilter]); failures are reported
         * ([SingleImageBackRemovalError]).
         */
        @JvmStatic
        fun startBackRemovalForSingleImage(activity: DesignEditorActivity, id: String) {
            val onError = SingleImageBackRemovalError(activity)
            activity.editorWebView?.getElementJson(id, onError = onError) { json ->
                val element = try {
                    ElementFromJsonMapper(activity, false)(JSONObject(json))
                } catch (e: JSONException) {
                    onError(e)
                    null
                } ?: return@getElementJson
                element.updateApplicableActions(activity)
                val action = element.applicableActions.firstOrNull(RemoveBackgroundActionFilter) ?: return@getElementJson
                activity.onSelected(listOf(element), false)
                activity.handleElementAction(action, 0, false, listOf(element)) {}
            }
        }

        /** Closes the given editor. */
        @JvmStatic
        fun finishActivity(editor: DesignEditorActivity) {
            editor.finish()
        }

        /**
         * Headers of the responses the editor's own requests get from the app, so the editor page
         * may read them.
         */
        @JvmStatic
        val corsHeaders: Map<String, String> = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Access-Control-Allow-Methods" to "GET, POST, PUT, PATCH, DELETE, OPTIONS",
            "Access-Control-Allow-Headers" to "*"
        )
    }
}

/**
 * Makes the picked background [element] (its image address) the page's background: the editor's "background"
 * element takes it as its source. The background picker's Transparent clears its colour, and its Colour opens the
 * colour pull-out, whose colour the background takes ([SetBackgroundListener]).
 */
internal fun setBackground(activity: DesignEditorActivity, element: EditorElement) {
    if (element.id == "id_transparent")
        return SetBackgroundListener(activity)(0)
    if (element.id == "id_color")
        return activity.loadAndShowInPulloutPicker(null, ElementType.background, element.colorOptions(), listener = SetBackgroundListener(activity))
    val url = element.url ?: return
    activity.editorWebView?.updateElement("background", JSONObject().put("source", JSONObject().put("url", url)).toString())
}

/**
 * Places the vector or image [thumbUrl] (of [fromType], e.g. an icon) of [activeBrandKitSize] on the page, centred on
 * its canvas ([PlaceVectorOrImageOnCanvas]); [url] is its source when known, [styleParams] what the editor is told
 * besides, [element] the licensed item it is (its licence is followed once placed).
 */
internal fun placeVectorOrImageOnCanvas(
    activity: DesignEditorActivity,
    fromType: String,
    isSvg: Boolean,
    thumbUrl: String,
    activeBrandKitSize: Size,
    url: String? = null,
    styleParams: JSONObject = JSONObject(),
    element: Licenseable? = null
) {
    activity.getCanvasSize(PlaceVectorOrImageOnCanvas(activity, activeBrandKitSize, styleParams, isSvg, thumbUrl, url, fromType, element))
}

/** Places the stock photo [media] on the page of [canvasSize], as a picked photo is ([DesignEditorActivity.addPhotoToCanvas]). */
internal fun placeSelectedPhotos(activity: DesignEditorActivity, media: Media, flow: MediaPickingFlow?, canvasSize: Size) {
    activity.addPhotoToCanvas(media, canvasSize, 0.65f, flow)
}
