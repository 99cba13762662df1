/*
 * Builds the tools home screen by showing or hiding each tool card according to flavor and plan
 * checks, then wiring the visible cards to PDF edit or import requests, the video editor or the
 * convert screen. The PdfEditingEntryPoint properties are backed by private fields in this
 * fragment, and the saved bundle is handed to saveState and restoreState. Video and image picker
 * results come back as bus events matched against this fragment's hashCode. Matching events switch
 * the drawer to designs and are reposted one second later. Each resume continues any pending file
 * request and sets the window title.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.setWindowInsetPadding
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import de.greenrobot.event.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.setTextRes

class HomeTools : ScreenFragment(), PdfEditingEntryPoint {

    /**
     * Read and written only through isRequestingPdfForEditing, not by any tool card directly.
     */
    private var removeBackgroundEnabled: Boolean = false
    private var mergePdfEnabled: Boolean = false
    override var format: ConvertToPdfService.Format? = null
    override var isRequestingPdfForEditing: Boolean
        get() = removeBackgroundEnabled
        set(value) {
            removeBackgroundEnabled = value
        }

    private val tag = "home"
    /**
     * Backs pendingViewId and is not touched anywhere else in this class.
     */
    private var requestCode: Int? = null
    private var editingEnabled: Boolean = false
    override val screen = Screen.HOME_TOOLS
    /**
     * Always the fixed tag "home".
     */
    override val action: String
        get() = tag
    /**
     * Always null for this screen.
     */
    override val folderId: Long?
        get() = null
    override var pendingViewId: Int?
        get() = requestCode
        set(value) {
            requestCode = value
        }

    /**
     * This override and the three that follow pass their arguments unchanged to the inherited
     * implementation.
     */
    override fun requestFileWithPermissions(viewId: Int, format: ConvertToPdfService.Format?, onClick: () -> Unit) {
        super.requestFileWithPermissions(viewId, format, onClick)
    }

    override fun requestPdfEdit(forEditing: Boolean) {
        super.requestPdfEdit(forEditing)
    }

    override fun requestPdfImport(forEditing: Boolean) {
        super.requestPdfImport(forEditing)
    }

    override fun requestFileForFormat(format: ConvertToPdfService.Format?, forEditing: Boolean, title: String?, allowImages: Boolean) {
        super.requestFileForFormat(format, forEditing, title, allowImages)
    }

    override val screenFragment: ScreenFragment get() = this
    override val toolbarActivity: ToolbarActivity get() = Logger2.toolbarActivity(this)
    /**
     * Merge mode is set through allowImages, so the create flow is active only after the merge
     * card has been tapped.
     */
    override var allowImages: Boolean
        get() = mergePdfEnabled
        set(value) {
            mergePdfEnabled = value
        }
    /**
     * Always false on this screen.
     */
    override val isFileSelectable: Boolean get() = false

    /**
     * Only non-null lookups are stored, so an id that is missing is searched for again on the next
     * call; entries stay until clearViewCache empties the map.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Returns the cached view if there is one, else searches the current view and caches a hit;
     * returns null before the view exists or when the id is not in the layout.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view is built, so the restored flags are in place when the cards are
        // wired; the bundle is null on a first start.
        restoreState(savedInstanceState)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_home_tools
    override fun clearViewCache() {
        viewCache.clear()
    }
    override val isConvertFilesScreen: Boolean get() = false

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        setupFileTypeButtons()
        // The section title and its See All button are hidden whatever the flavor.
        findCachedView(ViewIds.tvSectionTitle)?.visibility = View.GONE
        findCachedView(ViewIds.bSeeAll)?.visibility = View.GONE
        // Each card below is either given a click listener or hidden, depending on its own flavor
        // or plan check.
        if (isPresentationsUnlocked()) {
            findCachedView(ViewIds.cvEditPdf)?.setOnClickListener {
                requestPdfEdit(true)
            }
        } else {
            findCachedView(ViewIds.cvEditPdf)?.visibility = View.GONE
        }
        // The remove-background card starts the same requestPdfEdit(true) flow as the edit card.
        if (canUseBackgroundRemoverForPlan()) {
            findCachedView(ViewIds.cvRemoveBackground)?.setOnClickListener {
                requestPdfEdit(true)
            }
        } else {
            findCachedView(ViewIds.cvRemoveBackground)?.visibility = View.GONE
        }
        if (isVideoOrSompFlavor()) {
            findCachedView(ViewIds.cvVideoEditor)?.setOnClickListener {
                // A tap does nothing while the fragment has no activity; the activity is read
                // again inside the callback, and the editor is not started if it is gone by then.
                VideoProject.create(activity ?: return@setOnClickListener) { project ->
                    EventBus.getDefault().post(DrawerItem.designsItem())
                    AnkoInternals.internalStartActivity(activity ?: return@create, VideoEditorActivity::class.java, "argProjectId" to project.id)
                }
            }
        } else {
            findCachedView(ViewIds.cvVideoEditor)?.visibility = View.GONE
        }
        if (isPresentationsApp()) {

            findCachedView(ViewIds.cvConvertFiles)?.setOnClickListener {
                // Posted with zero delay, so the command goes through the event's delayed path
                // rather than being handled inline.
                Event("cmdShowConvertScreen").postDelayed(0L)
            }

            findCachedView(ViewIds.cvSplitPdf)?.setOnClickListener {
                requestPdfEdit(true)
            }
            findCachedView(ViewIds.cvMergePdf)?.setOnClickListener {
                // Merging sets the create-flow flag before import mode starts, so allowImages
                // already reports true when the import begins.
                allowImages = true
                // The merge card is the only place in this class that sets allowImages.
                requestPdfImport(true)
            }
        } else {
            findCachedView(ViewIds.cvConvertFiles)?.visibility = View.GONE
            findCachedView(ViewIds.cvSplitPdf)?.visibility = View.GONE
            findCachedView(ViewIds.cvMergePdf)?.visibility = View.GONE
        }
        findCachedView(ViewIds.bAppsSeeAll)?.visibility = View.GONE

        // setAppAction is a suspend function, so it runs in lifecycleScope on the main thread. The
        // PDF editor button is hidden on the PDF flavor, the book cover button is hidden when
        // microApp is WATT, and the Communicator AI button is never hidden.
        lifecycleScope.launchOnMain {
            (findCachedView(ViewIds.bGetPdfEditor) as? Button)?.setAppAction(App.PDF_EDITOR, isPdfFlavor())
            (findCachedView(ViewIds.bGetCommunicatorAi) as? Button)?.setAppAction(App.COMMUNICATOR_AI, false)
            (findCachedView(ViewIds.bGetBookCover) as? Button)?.setAppAction(App.WATT, microApp == MicroApp.WATT)
        }

        // Keep the content clear of the bottom navigation bar
        (activity as? DrawerActivity)?.let {
            (findCachedView(ViewIds.llContent) as? LinearLayout)?.run {
                // Only applied inside a DrawerActivity: with a 168 px navigation height and 16 px
                // existing padding, the bottom padding becomes 184 px; window inset padding is
                // applied afterwards in every case.
                setBottomPadding(getDimensionPixelSize(R.dimen.bottom_navigation_height) + paddingBottom, this)
            }
        }
        (findCachedView(ViewIds.llContent) as? LinearLayout)?.setWindowInsetPadding()
    }

    /** The pending flag is stored in editingEnabled. */
    override var fileRequestPending: Boolean
        get() = editingEnabled
        set(value) {
            editingEnabled = value
        }

    /**
     * Picks the listener overload by whether a post-PDF callback was given, so a null handler uses
     * the variant that takes only the format.
     */
    fun bindFileClickListener(button: View, format: ConvertToPdfService.Format?, handlePdfPost: (() -> Unit)?) {
        if (handlePdfPost != null)
            button.setOnClickAndMayUseFileListener(format, handlePdfPost)
        else
            button.setOnClickAndMayUseFileListener(format)
    }

    override fun resumeFileRequest() {
        super.resumeFileRequest()
    }

    /**
     * The superclass handles the result first; then the same arguments go to
     * onStoragePermissionResult.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onStoragePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /**
     * Events are first passed to the superclass, then matched by command; commands not listed here
     * are ignored.
     */
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        val data = event.data
        // Only events started from this screen carry its hash code
        when (event.command) {
            "cmdMediaSelected" -> {
                val flow = event.flow
                // Clearing extra before reposting means the reposted copy no longer equals this
                // hashCode, so it is not handled here again; the one-second delay follows the
                // switch to the designs drawer item.
                if ((flow == MediaPickingFlow.VIDEO || flow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.extra == hashCode().toString()) {
                    event.extra = null
                    EventBus.getDefault().post(DrawerItem.designsItem())
                    event.postDelayed(1000)
                }
            }
            "cmdBrandKitElementSelected" -> {
                val flow = event.flow
                if ((flow == MediaPickingFlow.VIDEO || flow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.extra == hashCode().toString()) {
                    // Returns without reposting when the data is not a BrandKitAsset or has no
                    // media or url.
                    val url = ((data as? BrandKitAsset)?.media ?: return).url ?: return
                    event.extra = null
                    EventBus.getDefault().post(DrawerItem.designsItem())
                    event.postDelayed(1000)
                }
            }
            "cmdExecuteAction" -> {
                // This command is matched on the integer value, not on the extra string used by
                // the media events.
                if (event.value == hashCode()) {
                    when (data as? VideoPart.Type) {
                        VideoPart.Type.VIDEO -> {
                            activity?.let {
                                // The picker receives this fragment's hashCode as the item string,
                                // and online options are disabled for video picking only.
                                AnkoInternals.createIntent(it, VideoPickerActivity::class.java,
                                    "argMediaPickingFlow" to MediaPickingFlow.VIDEO.name,
                                    "argDisableOnlineOptions" to true,
                                    "argOfferSeparateGifOption" to true,
                                    "item" to hashCode().toString()
                                )
                            }?.let { startActivity(it) }
                        }
                        VideoPart.Type.IMAGE -> {
                            activity?.let {
                                AnkoInternals.createIntent(it, PhotoPickerActivity::class.java,
                                    "argMediaPickingFlow" to MediaPickingFlow.IMAGE_FOR_VIDEO.name,
                                    "argOfferSeparateGifOption" to true,
                                    "item" to hashCode().toString()
                                )
                            }?.let { startActivity(it) }
                        }
                        // A blank part creates the project directly; with no activity the whole
                        // handler returns, and the editor start is skipped if the activity is gone
                        // once the project is created.
                        VideoPart.Type.BLANK -> VideoProject.create(activity ?: return) { project ->
                            EventBus.getDefault().post(DrawerItem.designsItem())
                            AnkoInternals.internalStartActivity(activity ?: return@create, VideoEditorActivity::class.java, "argProjectId" to project.id)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a file request still marked pending is continued; the title is
        // then set to the formatted tools string with the full app name.
        resumeFileRequest()
        (activity as? Activity)?.title = getFormattedString(R.string.s_tools, getTextResource(R.string.app_name_full))
    }
    /**
     * When showProInstead is true the button is hidden and gets no listener. Otherwise a tap opens
     * or installs the app, and the label reads Open or Get depending on whether the package is
     * installed right now.
     */
    private suspend fun Button.setAppAction(app: App, showProInstead: Boolean) {
        if (showProInstead)
            visibility = View.GONE
        else {
            setOnClickListener { app.openOrInstall(this@HomeTools) }
            val packageId = app.packageId()
            val hasApp = App.isInstalled(context, packageId)

            setTextRes(if (hasApp) R.string.open else R.string.get)
        }
    }
}
