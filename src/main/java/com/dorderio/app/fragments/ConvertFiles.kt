/*
 * Shows a grid of PDF tools and file formats, sends the file the user picks to a conversion or PDF
 * service, and shows the job's progress in a status bar with one action button. A tap goes through
 * handleItemClick, which checks the user's tier and storage permission. It then either opens a PDF
 * picker (pickFilesFor) or asks for a file in a given format. The picker's answer comes back as an
 * event to onEventMainThread, which starts ConvertToPdfService or PdfConvertService with the
 * file's URI; the services' progress, success and failure events then reach updateStatus, which
 * stores the status, redraws the bar and binds the button to the status's FileAction. onResume
 * restores the last stored status from usage preferences, repeats a tap that was waiting on a
 * permission and runs a start action passed in the arguments once; the fields pendingAction,
 * format, status and pendingViewId carry state between these steps.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ConversionOption
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.exportProject
import com.dorderio.app.utilities.isFreeTierAvailable
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.pdfToolsMutex
import com.dorderio.app.utilities.onPdfToolsReady
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.test.convert
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dip
import com.dorderio.core.base.formatString
import com.dorderio.core.base.recycler.SectionHeaderDecoration
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.setupInsets
import com.dorderio.core.base.stringRes
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.serialize
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.argumentsOrNew
import com.dorderio.core.util.findToolbarActivity
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.itemArgument
import com.dorderio.core.base.isLargeScreen
import com.dorderio.core.util.launchSafe
import com.dorderio.core.util.logException
import com.dorderio.core.util.loggableName
import com.dorderio.core.util.permissionsDenied
import com.dorderio.core.util.requestPermissionsIfNeeded
import com.dorderio.core.util.setCallerHash
import com.dorderio.core.util.setLongClickTooltip
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.setPickerTitle
import com.dorderio.core.util.showMessage
import com.dorderio.core.util.showToast
import com.dorderio.core.util.startServiceCompat
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.fragment_convert_files.*
import org.jetbrains.anko.intentFor
import com.dorderio.app.utilities.prepareServiceStart
import com.dorderio.core.util.withArgs

class ConvertFiles : RecyclerScreenFragment<ConversionOption>(), PdfEditingEntryPoint, SectionHeaderDecoration.Sections {

    /**
     * When this is true at resume, onResume repeats the tap stored in pendingViewId; every
     * onResume sets it back to false.
     */
    override var fileRequestPending = false
    /**
     * Set by handleItemClick while the storage permission is being asked. It is used and cleared
     * by the 5002 permission result, or by onResume when fileRequestPending is set.
     */
    override var pendingViewId: Int? = null
    override var allowImages: Boolean = false
    override var isRequestingPdfForEditing: Boolean = false
    /**
     * A non-null format takes precedence in cmdFileSelected: the chosen file goes to
     * ConvertToPdfService with this format's ordinal. pickFilesFor clears it so that a tool's file
     * goes to PdfConvertService instead.
     */
    override var format: ConvertToPdfService.Format? = null

    /**
     * The status shown in the bar, or null when idle; null also makes isFileSelectable true.
     */
    private var status: ConversionStatus? = null
    /**
     * Held while storage permission 9001 is asked for an export; onRequestPermissionsResult uses
     * both fields and then clears them.
     */
    var pendingExportProject: Project? = null
    var pendingExportFormat: ExportFormat? = null

    val toolbarEnabled = true

    override val folderId: Long? get() = null

    override val screen = Screen.CONVERT

    override val screenName = "convert"

    override val action: String get() = screenName

    /**
     * The tool that the next picked file or files are meant for; pickFilesFor sets it, and tapping
     * a format tile clears it.
     */
    private var pendingAction: PdfConvertService.Action? = null
    /**
     * Read from the arguments in onCreate; onResume runs the action once and then clears both
     * fields.
     */
    private var startAction: PdfConvertService.Action? = null
    private var startSource: String? = null

    fun getItemIdOf(position: Int, item: ConversionOption): Int? = 0

    /**
     * Three columns in landscape or on a large screen, otherwise two.
     */
    override val spanCount: Int get() = if (isLandscape || requireContext().isLargeScreen) 3 else 2

    override fun getLayoutRes() = R.layout.fragment_convert_files

    override fun getItemLayoutId(viewType: Int) = R.layout.item_conversion_action

    override val refreshesFromNetwork: Boolean get() = false

    /** A tile names its tool, or the format it turns into a PDF, under the tool's sign (a format: the convert sign). */
    override fun createViewHolder(view: View, viewType: Int) = object : ItemViewHolder(view) {
        override fun bind(position: Int, item: ConversionOption) {
            view.findViewById<android.widget.ImageView>(R.id.ivIcon).setImageResource((item as? PdfConvertService.Action)?.drawableRes ?: R.drawable.create_convert)
            view.findViewById<android.widget.TextView>(R.id.tvTitle).text =
                (item as? PdfConvertService.Action)?.actionTitle ?: formatString(R.string.convert_s1_to_s2, item.toString(), "PDF")
        }
    }

    /**
     * New files can be picked only while no job status is shown.
     */
    override val isFileSelectable: Boolean get() = status == null

    override val hostActivity: ToolbarActivity? get() = findToolbarActivity()

    override val screenFragment: ScreenFragment get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super<RecyclerScreenFragment>.onCreate(savedInstanceState)
        // Saved state is restored before the arguments are read.
        restoreState(savedInstanceState)

        val args = argumentsOrNew()

        // The argument holds the enum constant's name, so valueOf throws if it matches no Action.
        // Both keys are removed so that a recreated fragment, which gets the same arguments back,
        // does not run the start action again.
        if (args.containsKey("argAction")) {
            startAction = PdfConvertService.Action.valueOf(args.getString("argAction")!!)
            startSource = itemArgument()
            args.remove("argAction")
            args.remove("item")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 99 returns an image chosen in another app; ImageProvider resolves it and calls
        // back with null when it cannot be read.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            val fragmentActivity = activity ?: return

            ImageProvider.fetchImage(data, fragmentActivity) { image ->
                if (image != null) {
                    // A PNG image is converted as PNG, and any other image as JPG.
                    val imageFormat = if (image.isPng) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG

                    if (!imageFormat.free)
                        pdfToolsMutex

                    prepareServiceStart()

                    // The activity is read again inside the callback; if the fragment has detached
                    // by then, no service starts. The service gets the format's ordinal as "index"
                    // and the image's URI as data.
                    activity?.let {
                        it.startServiceCompat(
                            it.intentFor<ConvertToPdfService>("index" to imageFormat.ordinal).setData(image.uri)
                        )
                    }
                } else
                    showToast(R.string.please_use_another_app_as_the_source)
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdExecuteAction" -> {
                // Only events carrying this fragment's hash, the one pickFilesFor gives the
                // picker, and coming from the user's PDFs source are handled. Before a merge the
                // merge list is emptied, so the new merge starts from no files.
                if (event.id == hashCode() && event.data == FileSource.MY_PDFS) {
                    if (pendingAction == PdfConvertService.Action.MERGE_PDF)
                        Cache.pdfsToMerge.clear()

                    pendingAction?.let { action ->
                        showUserPdfs(action, null)
                    }
                }
            }

            "cmdFileSelected" -> {
                if (event.id == hashCode()) {
                    val uri = event.data as Uri

                    // When the start block yields a non-null value, the trailing let returns from
                    // onEventMainThread, so the pendingAction branch below does not also start a
                    // service for the same URI.
                    format?.let { format ->
                        if (!format.free)
                            pdfToolsMutex

                        prepareServiceStart()

                        activity?.let {
                            it.startServiceCompat(
                                it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(uri)
                            )
                        }?.let { return }
                    }

                    pendingAction?.let { action ->
                        if (!action.free)
                            pdfToolsMutex

                        prepareServiceStart()

                        activity?.let {
                            it.startServiceCompat(
                                it.intentFor<PdfConvertService>("index" to action.ordinal).setData(uri)
                            )
                        }
                    }
                }
            }

            "cmdFilesSelected" -> {
                if (event.id == hashCode()) {
                    // The merge runs in the fragment's lifecycleScope, so it is cancelled when the
                    // fragment is destroyed.
                    lifecycleScope.launchSafe {
                        mergeFiles(event)
                    }
                }
            }

            "cmdFileDownloaded" -> {
                val newStatus = event.data as? ConversionStatus

                // A download for the path now shown resets the bar to idle. If both paths are null
                // (no status shown and no ConversionStatus in the event), they compare equal and
                // the bar is reset too.
                if (status?.path == newStatus?.path)
                    updateStatus(null, event.command, true)

                super<PdfEditingEntryPoint>.onEventMainThread(event)
            }

            "cmdExportProgress", "cmdPdfMergeProgress", "cmdPdfConvertProgress", "cmdFileDownloadProgress",
            "cmdExportSuccess", "cmdPdfMergeSuccess", "cmdPdfConvertSuccess",
            "cmdExportFail", "cmdPdfMergeFail", "cmdPdfConvertFail", "cmdFileDownloadFail" -> {
                // Outcomes: a failure without a status is a cancellation. A download, merge or
                // export failure whose action is neither CONTACT nor UPLOAD_AGAIN goes to the
                // entry point, and the bar is left unchanged. A CONTACT failure closes the
                // snackbar and is then shown. Every other case, such as progress, success, a
                // convert failure or UPLOAD_AGAIN, falls through to updateStatus.
                val newStatus = event.data as ConversionStatus?
                val downloadMergeOrExportFailed = event.command == "cmdFileDownloadFail" ||
                    event.command == "cmdPdfMergeFail" || event.command == "cmdExportFail"

                // The toast is skipped only when flag is exactly false; a null flag still shows
                // it. Afterwards updateStatus(null) resets the bar.
                if (newStatus == null && event.command.contains("Fail")) {
                    if (event.flag != false)
                        showToast(R.string.request_cancelled)
                } else if (!downloadMergeOrExportFailed || newStatus?.fileAction != FileAction.CONTACT) {
                    if (downloadMergeOrExportFailed && newStatus?.fileAction != FileAction.UPLOAD_AGAIN) {
                        super<PdfEditingEntryPoint>.onEventMainThread(event)
                        return
                    }
                } else
                    closeResultSnackbar()

                // A job's news (an export the user's late OK started, after the check had found nothing running and
                // ended) starts the check of its result again
                if (newStatus?.isActive == true)
                    startPdfEditingJob()

                // Passing true lets updateStatus open the password dialog at once and start the
                // conversion that follows a finished upload.
                updateStatus(newStatus, event.command, true)
            }

            "cmdEmailValidated" -> {
                // The event's id is the id of a view whose click waited for the email check; 0
                // means there is none.
                if (event.id != 0)
                    view?.findViewById<View>(event.id)?.callOnClick()
            }

            else ->
                super<PdfEditingEntryPoint>.onEventMainThread(event)
        }
    }

    override fun onResume() {
        val prefs = usagePrefs()
        // The stored JSON is absent or "{}" when no job is recorded. A parse failure is logged and
        // counts as no status, but a CancellationException is rethrown.
        val newStatus: ConversionStatus? = try {
            val json = prefs.getString("prefsKeyConvertStatus", null)

            if (json != null && json != "{}")
                fromJson(json, CommandTypeToken(), "")
            else
                null
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logException(6, t)

            null
        }

        // The bar is redrawn from the stored status before super.onResume and before any start
        // action runs.
        updateStatus(newStatus)

        super.onResume()

        if (fileRequestPending) {
            pendingViewId?.let {
                handleItemClick(it)
                pendingViewId = null
            }
        }

        fileRequestPending = false
        startPdfEditingJob()

        // A start action passed in the arguments runs only once, because it is cleared below.
        // With a source it runs on that PDF (executeUrl); without one, the file picker opens for it.
        val source = startSource
        val action = startAction
        // With a source, executeUrl runs on it in a coroutine bound to the fragment's lifecycle.
        if (source != null && action != null) {
            lifecycleScope.launchSafe {
                executeUrl(source, action)
            }
        } else {
            startAction?.let {
                pickFilesFor(it)
            }
        }

        startAction = null
        startSource = null

        activity?.setTitle(R.string.convert_files)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerScreenFragment>.onSaveInstanceState(outState)
        saveState(outState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // The padding is 10dp on the sides and 4dp above and below; inside a DrawerActivity the
        // bottom also gets the bottom navigation's height.
        recyclerView.setPadding(
            dip(10f).toInt(),
            dip(4f).toInt(),
            dip(10f).toInt(),
            dip(4f).toInt() + if (activity is DrawerActivity) dimen(R.dimen.bottom_navigation_height) else 0
        )

        recyclerView.setupInsets()

        recyclerView.addItemDecoration(SectionHeaderDecoration(this, 0, 18f, dip(16f)))
    }

    /** Shows [s] as a live update when [full] (the status bar reset and the snackbar closed for a `null` one). */
    fun updateStatus(s: ConversionStatus?, full: Boolean) = updateStatus(s, s?.command, full)

    /**
     * @param s A status to show, or `null` to reset the view to its default
     */
    fun updateStatus(s: ConversionStatus?, action: String? = s?.command, clearSnackbarIfCompleted: Boolean = false) {
        // The field is set first, because showEditorForAction reads status.editorUrl and
        // refreshToolbar can read isFileSelectable.
        status = s
        toolbarActivity?.refreshToolbar()

        val visibility = if (s != null) View.VISIBLE else View.GONE

        // The bar is 4dp high while a status is shown and 1 pixel high when idle; requestLayout
        // applies the height that was changed in place.
        flProgress?.layoutParams?.height = if (s != null) dip(4f).toInt() else 1
        flProgress?.visibility = visibility
        flProgress?.requestLayout()

        progressBar?.visibility = visibility
        progressBar?.progress = s?.progress ?: 0
        // The bar is indeterminate only when a status asks for it; without a status the progress
        // is 0.
        progressBar?.isIndeterminate = s != null && s.indeterminate

        tvProgress?.text = s?.message
        tvProgress?.visibility = visibility

        llConvert?.visibility = visibility

        // INVISIBLE keeps the button's space in the layout when there is no file action.
        bConvertAction?.visibility = if (s?.fileAction != null) View.VISIBLE else View.INVISIBLE

        // Completion: there is no file action, the event is a convert success or a download, and
        // the status is not indeterminate. Notifications are cancelled, an editable result opens
        // in the editor, the stored status is removed, and the recursive call resets the view.
        if (s?.fileAction == null && (action == "cmdPdfConvertSuccess" || action == "cmdFileDownloaded") && (s == null || !s.indeterminate)) {
            // Conversion completed
            if (s != null)
                cancelNotifications(s)

            // After the recursive reset the field status is null, so the second
            // showEditorForAction call further down returns at its first line.
            if (s?.editable == true)
                showEditorForAction()

            usagePrefs().removeKey("prefsKeyConvertStatus")

            updateStatus(null)
        }

        // A null status ends here after closing the result snackbar, so the button code below
        // always has a status.
        if (s == null) {
            closeResultSnackbar()
            return
        }

        if (s.editable)
            showEditorForAction()

        // Each branch sets the tooltip and, for most actions, the click listener, and returns the
        // icon. For tool names that also exist as PdfConvertService.Action, the listener is set
        // further below.
        s.fileAction?.let { fileAction ->
            convert.button.execute.set(bConvertAction, fileAction.name)

            bConvertAction?.let { button ->
                button.setImageResource(
                    when (fileAction) {
                        FileAction.CANCEL -> {
                            setConvertActionListener(s, ConvertFilesCancelAllAction())

                            R.drawable.ic_close_24dp
                        }

                        FileAction.ENTER_PASSWORD, FileAction.REENTER_PASSWORD -> {
                            setConvertActionListener(s, ConvertFilesPasswordAction(s, fileAction))

                            // The password dialog opens by itself only for a live event (true)
                            // while the activity runs; when the status is restored at resume
                            // (false), the user has to tap.
                            if (clearSnackbarIfCompleted && toolbarActivity?.isRunning == true)
                                bConvertAction?.callOnClick() // Present password dialog right away

                            bConvertAction?.let {
                                it.setOnLongClickListener(TooltipLongClickListener(R.string.enter_password, it))
                            }

                            R.drawable.ic_lock_24dp
                        }

                        FileAction.RETRY -> {
                            // The hint is shown unless a preference key for this exact path
                            // already exists.
                            val shouldShowConversionHint =
                                !usagePrefs().contains("prefsKeyPdfConversionForPath_" + s.path)

                            setConvertActionListener(s, ConvertFilesOpenConvertAction(s, shouldShowConversionHint))

                            bConvertAction?.let {
                                it.setOnLongClickListener(TooltipLongClickListener(R.string.retry, it))
                            }

                            R.drawable.ic_refresh_24dp
                        }

                        FileAction.UPGRADE, FileAction.UPGRADE_PROCESSING -> {
                            setConvertActionListener(s, ConvertFilesUpgradeAction(fileAction))

                            bConvertAction?.let { bConvertAction ->
                                bConvertAction.setOnLongClickListener(
                                    TooltipLongClickListener(
                                        if (fileAction == FileAction.UPGRADE_PROCESSING)
                                            R.string.upgrade_for_faster_processing
                                        else
                                            R.string.upgrade,
                                        bConvertAction
                                    )
                                )
                            }

                            R.drawable.ic_trending_up_24dp
                        }

                        FileAction.UPLOAD_OTHER, FileAction.UPLOAD_AGAIN -> {
                            setConvertActionListener(s, ConvertFilesDeleteAction(s, this))

                            bConvertAction?.let {
                                it.setOnLongClickListener(TooltipLongClickListener(R.string.upload_other_pdf, it))
                            }

                            R.drawable.ic_close_24dp
                        }

                        FileAction.CONTACT -> {
                            setConvertActionListener(s, ConvertFilesReportAction(s))

                            bConvertAction?.let { bConvertAction ->
                                bConvertAction.setLongClickTooltip(
                                    formatString(R.string.contact_s, Constants.contactAddress())
                                )
                            }

                            R.drawable.ic_feedback_24dp
                        }

                        FileAction.SPLIT_PDF -> {
                            bConvertAction?.let {
                                it.setOnLongClickListener(TooltipLongClickListener(R.string.split_pdf, it))
                            }

                            R.drawable.ic_call_split_24dp
                        }

                        FileAction.MERGE_PDF -> {
                            bConvertAction?.let {
                                it.setOnLongClickListener(TooltipLongClickListener(R.string.merge_pdfs, it))
                            }

                            R.drawable.ic_call_merge_24dp
                        }

                        FileAction.SHRINK_PDF -> {
                            bConvertAction?.let {
                                it.setOnLongClickListener(TooltipLongClickListener(R.string.compress_pdf, it))
                            }

                            R.drawable.ic_shrink_file_24dp
                        }

                        FileAction.PDF_TO_JPG -> {
                            bConvertAction?.let { bConvertAction ->
                                bConvertAction.setLongClickTooltip(formatString(R.string.convert_s1_to_s2, "PDF", "JPG"))
                            }

                            R.drawable.ic_photo_library_24dp
                        }

                        FileAction.PDF_TO_PNG -> {
                            bConvertAction?.let { bConvertAction ->
                                bConvertAction.setLongClickTooltip(formatString(R.string.convert_s1_to_s2, "PDF", "PNG"))
                            }

                            R.drawable.ic_photo_library_24dp
                        }

                        FileAction.PDF_TO_DOC -> {
                            bConvertAction?.let { bConvertAction ->
                                bConvertAction.setLongClickTooltip(formatString(R.string.convert_s1_to_s2, "PDF", "DOC"))
                            }

                            R.drawable.ic_insert_drive_file_24dp
                        }

                        else -> 0
                    }
                )
            }

            val convertAction =
                try {
                    // A FileAction is matched to the PdfConvertService.Action with the same name,
                    // for example SPLIT_PDF to SPLIT_PDF. A name with no match makes valueOf
                    // throw; the error is logged, and the listener set above stays.
                    PdfConvertService.Action.valueOf(fileAction.name)
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t

                    logException(3, t)

                    null
                }

            convertAction?.let {
                // This replaces any listener set in the when above.
                setConvertActionListener(s) {
                    this@ConvertFiles.lifecycleScope.launchSafe {
                        convertAfterLookup(s, convertAction)
                    }
                }

                // After a live, finished convert success, the follow-up conversion starts by
                // itself once the activity is running.
                if (clearSnackbarIfCompleted && action == "cmdPdfConvertSuccess" && !s.indeterminate) {
                    toolbarActivity?.doWhenRunning {
                        lifecycleScope.launchSafe {
                            convertAfterUpload(s, this@doWhenRunning, convertAction)
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<RecyclerScreenFragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request 9001 is the storage permission for exporting pendingExportProject. The pending project
        // and format are cleared whether or not access was granted. Other request codes go on to
        // PdfEditingEntryPoint.
        if (requestCode == 9001) {
            // Without a pending project nothing is exported and nothing is cleared.
            val project = pendingExportProject ?: return

            if (permissionsDenied(grantResults)) {
                showMessage(
                    formatString(
                        R.string.s_need_access_to_your_downloads_folder_to_save_your_file,
                        stringRes(R.string.app_name_full)
                    )
                )
            } else {
                pendingExportFormat?.let { exportFormat ->
                    exportProject(project, exportFormat, screenName)
                }
            }

            pendingExportProject = null
            pendingExportFormat = null
        } else if (requestCode == 5002 && pendingViewId != null && grantResults.isNotEmpty() && !permissionsDenied(grantResults)) {
            // The tap that waited for the permission is a list item's index (not a view id): it is made again
            handleItemClick(pendingViewId!!.also { pendingViewId = null })
        } else
            onStoragePermissionResult(requestCode, permissions, grantResults)
    }

    fun handleItemClick(index: Int) {
        // items[index] throws when the index is outside the 12 entries of getCache.
        val item = items[index]

        if (item is PdfConvertService.Action) {
            // A free tool is open to any user while the free tier is available; a pro user may use
            // every tool.
            if ((item.free && isFreeTierAvailable()) || isProUser()) {
                // A true result lets the picker open now; otherwise the index waits for the result
                // of request 5002.
                if (requestPermissionsIfNeeded(
                        arrayOf("android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"),
                        requestCode = 5002
                    )
                ) {
                    pickFilesFor(item)
                } else {
                    pendingViewId = index
                }
            } else {
                showUpgrade(screenName)
            }
        } else if (item is ConvertToPdfService.Format) {
            // Clearing pendingAction makes a later cmdFileSelected start only the format
            // conversion.
            pendingAction = null

            requestFileWithPermissions(index, item) {
                requestFileForFormat(item, allowImages = true)
            }
        } else {
            // Items only come from getCache, which holds just these two enum types.
            throw IllegalStateException("Unsupported item type ${item.javaClass.name}")
        }
    }

    override fun onItemClick(position: Int, v: View) {
        handleItemClick(position)
    }

    /**
     * A finished import the editor can open ([ConversionStatus.editable]) opens there at its
     * address, as the entry point's EDIT action does; the stored status is dropped so that it
     * does not open again on the next resume.
     */
    private fun showEditorForAction() {
        // Nothing happens when there is no editor address or the fragment is detached.
        val url = status?.editorUrl ?: return
        val activity = activity ?: return

        usagePrefs().removeKey("prefsKeyConvertStatus")
        startActivity(activity.intentFor<com.dorderio.app.activity.main.DesignEditorActivity>("argUrlString" to url))
    }

    private fun closeResultSnackbar() {
        // The fragment's own snackbar is closed first; only when it has none is the activity's
        // closed.
        val snackbar = snackbarRef?.get()

        if (snackbar != null)
            snackbar.dismiss()
        else
            toolbarActivity?.snackbarRef?.get()?.dismiss()
    }

    fun setConvertActionListener(
        s: ConversionStatus,
        listener: Activity.() -> Unit,
    ) {
        // The listener runs with the activity as receiver, and only while the fragment is
        // attached; a click after it has detached does nothing.
        bConvertAction?.setOnClickListener {
            activity?.listener()
        }
    }

    /**
     * Sections start wherever the item type changes, which gives the three groups of
     * getCache. Its order decides the headers: actions first, then formats, then PDF-to
     * conversions.
     */
    override fun isNewSection(i: Int) = i == 0 || items[i - 1].javaClass != items[i].javaClass

    override fun getMinItemHeight(pos: Int) = dip(60f).toInt()

    /**
     * Index 0 always opens the organize section; at later section starts the type decides. DOC at
     * index 3 gives "convert to PDF", and PDF_TO_JPG at index 9 gives "convert from PDF".
     */
    override fun getSectionTitle(i: Int) = when (i) {
        0 -> stringRes(R.string.organize_pdf)
        else -> if (items[i] is ConvertToPdfService.Format)
            stringRes(R.string.convert_to_pdf)
        else
            stringRes(R.string.convert_from_pdf)
    }

    /**
     * There are twelve entries: indices 0–2 are tools, 3–8 are formats and 9–11 are tools again,
     * and these groups are the three sections.
     */
    override fun getCache(): List<ConversionOption> = listOf(
        PdfConvertService.Action.MERGE_PDF,
        PdfConvertService.Action.SPLIT_PDF,
        PdfConvertService.Action.SHRINK_PDF,
        ConvertToPdfService.Format.DOC,
        ConvertToPdfService.Format.DOCX,
        ConvertToPdfService.Format.JPG,
        ConvertToPdfService.Format.AI,
        ConvertToPdfService.Format.PPT,
        ConvertToPdfService.Format.PPTX,
        PdfConvertService.Action.PDF_TO_JPG,
        PdfConvertService.Action.PDF_TO_PNG,
        PdfConvertService.Action.PDF_TO_DOC
    )

    fun pickFilesFor(a: PdfConvertService.Action) {
        // Clearing format sends the picked file to PdfConvertService in cmdFileSelected.
        format = null
        pendingAction = a

        isRequestingPdfForEditing = false

        Analytics.logEvent("Request file for", mapOf("action" to a.loggableName()))

        if (toolbarActivity != null) {
            // The picker is built only when onPdfToolsReady runs this callback. Only a merge
            // allows choosing several files, and the caller hash is what onEventMainThread
            // compares with event.id.
            val requestPdf: (Boolean) -> Unit = {
                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.FILE_PICKER.create()

                    fragment.withArgs(
                        "argPdfConvertAction" to a.ordinal,
                        "argMultiSelect" to (a == PdfConvertService.Action.MERGE_PDF)
                    )
                    fragment.setMimeType("application/pdf")
                    fragment.setPickerTitle(a.title)
                    fragment.setCallerHash(this@ConvertFiles.hashCode())

                    if (a == PdfConvertService.Action.MERGE_PDF)
                        pdfToolsMutex

                    activity.showDialog(fragment, false)
                }
            }

            // Without a toolbar activity, no picker opens and only the analytics event and the
            // changed fields remain.
            toolbarActivity?.onPdfToolsReady(requestPdf)
        }
    }

    internal fun cancelNotifications(s: ConversionStatus) {
        // A notificationId of 0 means there is no notification; otherwise the id is cancelled
        // under each of the four services.
        if (s.notificationId != 0) {
            activity?.let { a ->
                NotificationService.cancelNotification<PdfExportService>(a, s.notificationId)
                NotificationService.cancelNotification<PdfConvertService>(a, s.notificationId)
                NotificationService.cancelNotification<PdfMergeService>(a, s.notificationId)
                NotificationService.cancelNotification<ConvertToPdfService>(a, s.notificationId)
            }
        }
    }

    /** Runs [action] on the PDF [project] once its pages are read (ExecuteCallback: an export in its format, or the merge list). */
    internal fun executeAction(action: PdfConvertService.Action, project: Project) {
        // If the fragment is detached, nothing runs; otherwise the pages are read first and
        // ExecuteCallback receives the result.
        project.fillPages(activity ?: return, true, ExecuteCallback(this, action))
    }

    internal fun showUserPdfs(
        action: PdfConvertService.Action,
        project: Project?
    ) {
        val activity = toolbarActivity ?: return

        // The user's PDFs screen gets the project serialized, or a null project, together with the
        // tool's ordinal under argPdfConvertAction.
        val f = Screen.USER_PDFS.create()
        f.withArgs("argProject" to project?.serialize())

        if (action is PdfConvertService.Action)
            f.argumentsOrNew().putInt("argPdfConvertAction", action.ordinal)
        else if ((action as Any) is ConvertToPdfService.Format)
            f.argumentsOrNew().putInt("argConvertToPdfAction", action.ordinal)

        activity.showFragment(f, R.id.container, null, true)
    }
}
