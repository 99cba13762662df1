/*
 * Lets a screen fragment or toolbar activity pick a file to import, edit or convert to PDF, and
 * reports the background work's progress and results. Buttons call requestFileWithPermissions,
 * which checks sign-in and storage permissions. requestFileForFormat then opens a picker tagged
 * with this object's hashCode, and the resulting "cmdFileSelected" event is routed back through
 * onEventMainThread. Permission results arrive at onStoragePermissionResult, which either replays
 * the remembered click or sets fileRequestPending for resumeFileRequest to replay later. Import,
 * convert, merge, export and download events go to showFileActionSnackbar, which maps each
 * FileAction to a button and a follow-up action.
 */
package com.dorderio.app.fragments.tour

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.deleteAndNotify
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.FileActionCallback
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.onPdfToolsReady
import com.dorderio.app.utilities.clearPdfData as removeCachedFile
import com.dorderio.app.utilities.requestLogin
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.formatTextResource
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isThemed
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.MediaPermissions
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.appDispatcher
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.obtainArguments
import com.dorderio.core.util.setDialogTitle
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.setRequesterId
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.textString
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.intentFor
import org.json.JSONException

/**
 * Screens that let the user pick a file to edit, import or convert to PDF.
 */
interface PdfEditingEntryPoint {

    /**
     * Set by requestFileForFormat. It picks which text the toast shows when permission is denied,
     * is reused when a deferred request is replayed, and survives recreation through saveState and
     * restoreState.
     */
    var isRequestingPdfForEditing: Boolean

    /**
     * Events are handled only while this is non-empty. When it contains "import", forEditing
     * defaults to true, and "convert" changes the analytics label.
     */
    val action: String

    /**
     * Sent to ConvertToPdfService as the "argFolderId" extra.
     */
    val folderId: Long?

    /** Set when storage access was granted while the activity was not active, so the request continues later. */
    var fileRequestPending: Boolean

    /**
     * Id of the button whose click is waiting for a permission result. It is re-clicked and
     * cleared once access is granted.
     */
    var pendingViewId: Int?

    val toolbarActivity: ToolbarActivity?

    val screenFragment: ScreenFragment?

    var allowImages: Boolean

    val isFileSelectable: Boolean

    /**
     * Format from the last requestFileForFormat call. Null means a plain PDF request.
     */
    var format: ConvertToPdfService.Format?

    fun startPdfEditingJob() {
        // Only one job runs at a time, shared through the companion object. A call while it is
        // still active does nothing. If neither a fragment nor an activity is present, the scope
        // is null and pdfEditingJob becomes null.
        if (pdfEditingJob?.isActive != true) {
            // The fragment's lifecycleScope is preferred, so the job is cancelled together with
            // the fragment.
            val scope = screenFragment?.lifecycleScope ?: toolbarActivity?.lifecycleScope
            pdfEditingJob = scope?.launch(appDispatcher) {
                // Waits PDF_EDITING_TIMEOUT, which is 10 × 1000 = 10000 ms, before checking.
                delay(PDF_EDITING_TIMEOUT)
                checkForPdfNotifications()
            }
        }
    }

    /**
     * Login comes first when the format needs an upload, or when this is not the PDF flavor, and
     * the user is signed out. In that case nothing else happens. Otherwise onClick runs at once if
     * the permissions are already granted. If not, viewId is stored so that
     * onStoragePermissionResult can click the same view again.
     */
    fun requestFileWithPermissions(viewId: Int, format: ConvertToPdfService.Format?, onClick: () -> Unit) {
        // Formats whose MIME type starts with "image" also need the image-read permission.
        val isImageFormat = format?.mimeType?.startsWith("image") == true

        if ((format?.needsUpload == true || !isPdfFlavor) && !isSignedIn()) {
            screenFragment?.requestLogin(3)
        } else {
            screenFragment?.let { fragment ->
                val permissions = if (isImageFormat)
                    arrayOf(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        MediaPermissions.readImages,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                else
                    arrayOf(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )

                // 5002 is the only request code that onStoragePermissionResult accepts.
                if (fragment.checkPermissions(*permissions, requestCode = 5002)) {
                    onClick()
                    return
                }
            }

            // clicked again once the permission result arrives
            pendingViewId = viewId
        }
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // Only a null bundle keeps the current value. A bundle without the key yields false.
        isRequestingPdfForEditing = savedInstanceState?.getBoolean("REQUESTING_PDF_FOR_EDITING") ?: isRequestingPdfForEditing
    }

    fun setupFileTypeButtons() {
        // Each button's format decides what is requested. The PDF button passes none, so it makes
        // a plain PDF request.
        screenFragment?.view?.findViewById<View>(R.id.clFileTypes)?.apply {
            findViewById<TextView>(R.id.bImportPdf).setOnClickAndMayUseFileListener()
            findViewById<TextView>(R.id.bImportAi).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.AI)
            findViewById<TextView>(R.id.bImportDoc).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.DOC)
            findViewById<TextView>(R.id.bImportPpt).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.PPT)
            findViewById<TextView>(R.id.bImportPng).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.PNG)
            findViewById<TextView>(R.id.bImportJpg).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.JPG)
            findViewById<TextView>(R.id.bImportDocx).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.DOCX)
            findViewById<TextView>(R.id.bImportPptx).setOnClickAndMayUseFileListener(ConvertToPdfService.Format.PPTX)
        }
    }

    @Throws(JSONException::class)
    fun onEventMainThread(event: Event) {
        // Dispatches on the command string. Any command not listed here is forwarded to
        // toolbarActivity.
        when (event.command) {
            "cmdFileDownloaded" -> {
                // Dismisses the fragment's progress snackbar before the activity handles the
                // finished download.
                screenFragment?.snackbarRef?.get()?.dismiss()
                toolbarActivity?.onEventMainThread(event)
            }
            "cmdStartPdfEdit" -> if (action.isNotEmpty()) {
                val fragment = screenFragment
                // Skips a detached fragment. When there is no fragment at all, the request still
                // goes ahead.
                if (fragment != null && !fragment.isAttached())
                    return

                // A true flag forces editing with images excluded. The PDF flavor imports. Any
                // other flavor broadcasts a request to show the import options.
                when {
                    event.flag == true -> requestPdfEdit(true)
                    isPdfFlavor -> requestPdfImport()
                    else -> Event("cmdShowPdfImportOptions").send(0L)
                }
            }
            "cmdBrandKitElementSelected" -> if (action.isNotEmpty() && event.pickingFlow == MediaPickingFlow.CONVERT_IMAGE) {
                // Payloads that are not a BrandKitImage are ignored.
                val image = event.secondaryPayload as? BrandKitImage

                if (image != null)
                    convertMediaToPdf(image.toMedia())
            }
            "cmdFileSelected" -> if (action.isNotEmpty()) {
                val activity = toolbarActivity
                // event.value must match the hashCode set as requester id on the picker dialog.
                // This drops selections that were made for another entry point.
                // Once the PDF tools are ready, a file of a format is converted, a PDF imported (MainThreadEventAction).
                if (event.value == hashCode() && screenFragment != null && activity != null)
                    activity.onPdfToolsReady(MainThreadEventAction(event, this))
            }
            "cmdMediaSelected" -> if (action.isNotEmpty() && event.pickingFlow == MediaPickingFlow.CONVERT_IMAGE) {
                // Throws if the event carries no media.
                convertMediaToPdf(event.media!!)
            }
            "cmdPdfImportSuccess",
            "cmdPdfImportFail",
            "cmdPdfImportProgress",
            "cmdPdfConvertSuccess",
            "cmdPdfConvertFail",
            "cmdPdfConvertProgress",
            "cmdPdfMergeSuccess",
            "cmdPdfMergeFail",
            "cmdPdfMergeProgress",
            "cmdExportSuccess",
            "cmdExportFail",
            "cmdExportProgress",
            "cmdFileDownloadFail",
            "cmdFileDownloadProgress" -> {
                val fragment = screenFragment
                // Progress is shown when there is no fragment or the fragment is attached.
                if (fragment == null || fragment.isAttached())
                    showFileActionSnackbar(event.payload as? ConversionStatus, event)
            }
            else -> toolbarActivity?.onEventMainThread(event)
        }
    }

    fun convertMediaToPdf(media: Media) {
        // Picks JPG when url or fileUrl ends in ".jpg" or ".jpeg", ignoring case. For example,
        // "photo.JPEG" gives JPG, while "scan.webp" falls back to PNG.
        val format = if (media.url?.endsWith(".jpg", true) == true ||
            media.url?.endsWith(".jpeg", true) == true ||
            media.fileUrl?.endsWith(".jpg", true) == true ||
            media.fileUrl?.endsWith(".jpeg", true) == true
        ) ConvertToPdfService.Format.JPG else ConvertToPdfService.Format.PNG

        // Uploadable media goes to the service as intent data parsed from fileUrl. Other media
        // passes its url as the "item" extra with null data. Either way, the format travels as its
        // ordinal under "index".
        if (media.isUploadable()) {
            // Returns silently without a fragment-hosted activity.
            val activity = screenFragment?.activity ?: return
            val data = media.fileUrl?.let { Uri.parse(it) }
            activity.startServiceCompat(
                activity.intentFor<ConvertToPdfService>(
                    "index" to format.ordinal,
                    "argFolderId" to folderId
                ).setData(data)
            )
        } else {
            val activity = screenFragment?.activity ?: return
            activity.startServiceCompat(
                activity.intentFor<ConvertToPdfService>(
                    "index" to format.ordinal,
                    "item" to media.url,
                    "argFolderId" to folderId
                ).setData(null)
            )
        }
    }

    fun onStoragePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes belong to someone else.
        if (requestCode != 5002)
            return

        // Any denial only shows a toast. The text depends on whether the user was requesting a PDF
        // for editing.
        if (grantResults.anyDenied()) {
            toolbarActivity?.toast(
                formatTextResource(
                    if (isRequestingPdfForEditing) R.string.s_needs_access_to_your_external_storage_for_you_to_edit_a_pdf
                    else R.string.s_need_access_to_your_downloads_folder_to_save_your_file,
                    AppConfig.appName
                )
            )
        } else if (grantResults.isNotEmpty()) {
            val activity = toolbarActivity
            // The click can be replayed only while the activity runs. Otherwise the request waits
            // for resumeFileRequest.
            if (activity != null && activity.isRunning) {
                pendingViewId?.let { viewId ->
                    pendingViewId = null
                    screenFragment?.view?.findViewById<View>(viewId)?.callOnClick()
                } ?: requestFileForFormat(null, isRequestingPdfForEditing, allowImages = allowImages)
                return
            }

            fileRequestPending = true
        }
    }

    fun resumeFileRequest() {
        // Replays a request whose permission was granted while the activity was inactive.
        if (fileRequestPending) {
            pendingViewId?.let { viewId ->
                screenFragment?.view?.findViewById<View>(viewId)?.callOnClick()
                pendingViewId = null
            } ?: requestFileForFormat(null, isRequestingPdfForEditing, allowImages = allowImages)
        }

        // The flag is cleared and the job restarted on every call, even when nothing was pending.
        fileRequestPending = false
        startPdfEditingJob()
    }

    fun saveState(outState: Bundle) {
        // Uses the same key that restoreState reads.
        outState.putBoolean("REQUESTING_PDF_FOR_EDITING", isRequestingPdfForEditing)
    }

    /**
     * forEditing defaults to true unless this is the PDF flavor and action lacks "import".
     * allowImages then defaults to isPdfFlavor.
     */
    fun requestPdfImport(forEditing: Boolean = !isPdfFlavor || "import" in action) {
        requestFileForFormat(null, forEditing)
    }

    /**
     * Same as requestPdfImport, but the picker never offers images.
     */
    fun requestPdfEdit(forEditing: Boolean = !isPdfFlavor || "import" in action) {
        requestFileForFormat(null, forEditing, allowImages = false)
    }

    fun requestFileForFormat(
        format: ConvertToPdfService.Format?,
        forEditing: Boolean = !isPdfFlavor || "import" in action,
        title: String? = null,
        allowImages: Boolean = format == null && isPdfFlavor
    ) {
        // Stored first so that a permission result can replay this request with the same settings.
        this.format = format
        isRequestingPdfForEditing = forEditing
        this.allowImages = allowImages

        val isImageFormat = format?.mimeType?.startsWith("image") == true

        // Example labels: a null format while editing gives "edit_everything". An image format
        // under action "convert" gives "image_to_pdf". A non-editing null format gives "edit_pdf".
        Analytics.trackEvent(
            "Request file for",
            mapOf(
                "action" to when {
                    isRequestingPdfForEditing && format == null -> "edit_everything"
                    format != null && action == "convert" ->
                        "${if (!format.mimeType.startsWith("image")) format.nameLowercase else "image"}_to_pdf"
                    else -> "edit_${format?.nameLowercase ?: "pdf"}"
                }
            )
        )

        // With a format, login depends on its needsUpload. Without one, it depends on forEditing.
        if ((format?.needsUpload ?: forEditing) && !isSignedIn()) {
            screenFragment?.requestLogin(3)
        } else {
            val fragment = screenFragment ?: return
            val permissions = if (isImageFormat)
                arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    MediaPermissions.readImages,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            else
                arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )

            // When permissions are missing, the request is left for onStoragePermissionResult to
            // replay from the stored fields.
            if (!fragment.checkPermissions(*permissions, requestCode = 5002))
                return

            val activity = toolbarActivity ?: return
            val dialog = DialogScreen.FILE_PICKER.create()
            dialog.setMimeType(if (isImageFormat && allowImages) "image/*" else format?.mimeType ?: "application/pdf")
            // lets the picked file event find its way back to this entry point
            dialog.setRequesterId(hashCode())

            // An explicit title wins. The open create flow sets no title and passes every format's
            // MIME type instead. The fallback title is "Select" followed by the format, or "PDF".
            when {
                title != null -> dialog.setDialogTitle(title)
                isImageFormat && allowImages -> dialog.setDialogTitle(getTextResource(R.string.choose_an_image))
                format == null && allowImages -> {
                    dialog.obtainArguments().putBoolean("argCreateFlow", true)
                    dialog.obtainArguments().putStringArray(
                        "android.intent.extra.MIME_TYPES",
                        ConvertToPdfService.Format.values().map { it.mimeType }.toTypedArray()
                    )
                }
                else -> dialog.setDialogTitle("${getTextResource(R.string.select)} ${format ?: "PDF"}")
            }

            activity.showDialogFragment(dialog, false)
        }
    }

    fun View.setOnClickAndMayUseFileListener(
        format: ConvertToPdfService.Format? = null,
        onClickAndMayUseFile: () -> Unit = PdfEditingEntryPointRequestFile(format, this@PdfEditingEntryPoint)
    ) {
        // Themed fragments recolor text buttons to the theme color.
        val fragment = screenFragment
        if (fragment != null && fragment.isThemed())
            (this as? TextView)?.setTextColor(themeColor(context))

        // The view id is passed so the click can be replayed after the permission result.
        setOnClickListener { requestFileWithPermissions(it.id, format, onClickAndMayUseFile) }
    }

    fun showFileActionSnackbar(status: ConversionStatus?, event: Event?) {
        // Failure is detected from a command ending in "Fail".
        val failed = event?.command?.endsWith("Fail") == true

        if (event != null && status != null) {
            // Finished work restarts the notification check.
            if (status.isFinished)
                startPdfEditingJob()

            val command = event.command
            val inProgress = command.endsWith("Progress")
            val isImport = "Import" in command
            val isConvert = "Convert" in command
            val isDownload = "Download" in command
            // The color is gray while in progress, the error color on failure, and green
            // otherwise.
            val color = getColorRes(
                if (inProgress) R.color.gray_themed else if (failed) R.color.error else R.color.green,
                toolbarActivity
            )
            val extra = event.extra

            // Builds the button's follow-up and its label for the status's action. Actions not
            // listed return without showing anything.
            val fixAndText: Pair<((FileActionCallback?) -> Unit)?, Int> = when (status.action) {
                // With no action, the button just says OK and does nothing.
                null -> null to android.R.string.ok
                FileAction.CANCEL -> {
                    val fix: (FileActionCallback?) -> Unit = {
                        toolbarActivity?.let(CancelServicesAction(isImport, isConvert, "Export" in command, "Merge" in command, isDownload))
                    }
                    fix to android.R.string.cancel
                }
                FileAction.CONTINUE -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(ImportPdfAction(status)) }
                    fix to R.string.action_continue
                }
                FileAction.RETRY -> {
                    val intent = event.intent
                    val fix: (FileActionCallback?) -> Unit = {
                        toolbarActivity?.let(RetryAction(intent, isImport, status, isConvert, isDownload))
                    }
                    // The label reads Retry only when there is something to retry: an intent, an
                    // import, a convert with a sourceUrl, or a download from a web URL. Otherwise
                    // it reads OK, while the same retry lambda is still attached.
                    fix to if (intent != null || isImport || isConvert && status.sourceUrl != null ||
                        isDownload && isWebUrl(status.url)
                    ) R.string.retry else android.R.string.ok
                }
                FileAction.UPGRADE,
                FileAction.UPGRADE_PROCESSING -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(ShowUpgradeMessage(status, isImport, isConvert, "Export" in command)) }
                    fix to if (status.action == FileAction.UPGRADE_PROCESSING) R.string.upgrade_for_faster_processing
                    else R.string.upgrade
                }
                FileAction.BUY_CREDITS -> {
                    // Runs only if the event's extra is a FileActionCallback.
                    val fix: (FileActionCallback?) -> Unit = { it?.onAction(FileAction.BUY_CREDITS, status) }
                    fix to R.string.buy_credits
                }
                FileAction.ENTER_PASSWORD,
                FileAction.REENTER_PASSWORD -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(OpenPdfPassword(status)) }
                    fix to R.string.enter_password
                }
                FileAction.UPLOAD_OTHER,
                FileAction.UPLOAD_AGAIN -> {
                    // the failed upload is forgotten before a new file is picked
                    val project = Project.createFromUrl(status.url)
                    removeCachedFile(status.url)
                    toolbarActivity?.deleteAndNotify(project)
                    // For example, a failed convert clears "prefsKeyConvertStatus".
                    userPrefs.removeKey(if (isImport) "prefsKeyPdfImportStatus" else "prefsKeyConvertStatus")

                    val fix: (FileActionCallback?) -> Unit = {
                        if (isImport)
                            requestPdfImport()
                        else
                            requestPdfEdit()
                    }
                    // Only imports get a pick-again label. Converts just get OK.
                    fix to when {
                        isImport && status.action == FileAction.UPLOAD_OTHER -> R.string.upload_other_pdf
                        isImport -> R.string.select
                        else -> android.R.string.ok
                    }
                }
                FileAction.REPLACE_MISSING_FONTS -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(OpenPdfImport(status)) }
                    fix to R.string.replace_missing_fonts
                }
                FileAction.CONTACT -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.showFeedbackForm(params = PdfEditingEntryPointFeedbackReason(status, event)) }
                    fix to R.string.help
                }
                FileAction.EDIT -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(OpenEditorAction(this, status)) }
                    fix to com.stripe.android.R.string.edit
                }
                FileAction.SPLIT_PDF -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(SplitPdfAction(status)) }
                    fix to R.string.split_pdf
                }
                FileAction.SHRINK_PDF -> {
                    val fix: (FileActionCallback?) -> Unit = { toolbarActivity?.let(ShrinkPdfAction(status)) }
                    fix to R.string.compress_pdf
                }
                else -> return
            }

            val (fix, fixTextId) = fixAndText
            // The event's extra doubles as the callback for actions handled by the caller.
            val callback = extra as? FileActionCallback
            val onAction: () -> Unit = { fix?.invoke(callback) }

            // these actions run right away instead of waiting for a tap while the activity is active
            val actImmediately = when (status.action) {
                FileAction.ENTER_PASSWORD,
                FileAction.REENTER_PASSWORD,
                FileAction.REPLACE_MISSING_FONTS -> true
                // Editing opens at once only when an editor URL is present.
                FileAction.EDIT -> !status.editorUrl.isNullOrEmpty()
                else -> false
            }

            if (actImmediately) {
                val activity = toolbarActivity
                if (activity != null && activity.isRunning) {
                    // Calling with nulls dismisses the current snackbar. Because the event is
                    // null, no cancel toast is shown.
                    showFileActionSnackbar(null, null)
                    onAction()
                    return
                }
            }

            // Downloads that have not failed close after 10000 ms. Everything else stays until
            // dismissed.
            val duration = if (isDownload && !failed) 10000 else Snackbar.LENGTH_INDEFINITE
            val fixText = getTextResource(fixTextId)
            // Trailing hint lines are stripped. For example, "Done\n" followed by the advanced
            // edit mode text becomes "Done".
            val message = status.message
                .removeSuffix("\n" + getTextResource(R.string.advanced_edit_mode))
                .removeSuffix("\n" + getTextResource(R.string.import_and_edit))

            // progress updates reuse the snackbar already on screen
            if (inProgress && event.flag == false) {
                // The fragment's snackbar is preferred over the activity's.
                val snackbar = screenFragment?.snackbarRef?.get() ?: toolbarActivity?.snackbarRef?.get()

                if (snackbar != null) {
                    // A hidden snackbar is not brought back by later progress updates. Only
                    // progress 0 can open a new one.
                    if (!snackbar.isShown && status.progress > 0)
                        return

                    // Reused only when both the action label and the message still match.
                    // Otherwise a new snackbar replaces it.
                    if (snackbar.view.findViewById<TextView>(com.stripe.android.R.id.snackbar_action)?.textString() == fixText &&
                        snackbar.view.findViewById<TextView>(com.stripe.android.R.id.snackbar_text)?.textString() == message
                    ) {
                        snackbar.view.findViewById<ProgressBar>(R.id.progressBar)?.let {
                            it.progress = status.progress
                            it.isIndeterminate = status.isIndeterminate
                        }
                        return
                    }
                }
            }

            // A progress status gets the progress bar that the in-place update above looks for.
            val setUpSnackbar: (View) -> Unit = ShowProgressView(inProgress, this, status)

            // Shown on the fragment when one is present, and on the activity otherwise.
            screenFragment?.showSnackbar(message, duration, color, fixText, setUpSnackbar, onAction)
                ?: toolbarActivity?.showSnackbarText(message, duration, color, fixText, setUpSnackbar, onAction)
            return
        }

        (screenFragment?.snackbarRef ?: toolbarActivity?.snackbarRef)?.get()?.dismiss()

        // Reached with a null status as well. A failure toast appears unless the event's flag is
        // false.
        if (failed && event?.flag != false)
            toolbarActivity?.toast(R.string.request_cancelled)
    }

    companion object {
        /**
         * Held in the companion, so every implementation shares one pending check.
         */
        var pdfEditingJob: Job? = null

        /**
         * 10 seconds expressed in milliseconds, which is 10000.
         */
        val PDF_EDITING_TIMEOUT = TimeUnit.SECONDS.toMillis(10)
    }
}
