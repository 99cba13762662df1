/*
 * Receives files that other apps share with or open in the app, resolves them to local files, and
 * sends them to import, viewing or PDF conversion. openFile works out the effective intent and
 * waits for onPdfToolsReady. Images then go straight to ConvertToPdfService. Anything else goes
 * through handleFileSuspend, which either resolves one file for afterFileResolved or batch-imports
 * several shared PDFs. afterFileResolved branches on the file extension, and finishAndGoToApp
 * closes the screen or redirects guests. currentFilePath links the PDF import choice to
 * onEventMainThread, which finishes the activity when spending a credit for that path is
 * cancelled.
 */
package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.canAccessExternalFile
import com.dorderio.app.utilities.canImportFreePdf
import com.dorderio.app.utilities.importPdfs
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.importPdf as openPdf
import com.dorderio.app.utilities.onPdfToolsReady
import com.dorderio.app.utilities.pdfFolder
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.app.utilities.useCredit
import com.dorderio.app.utilities.viewRawPdf
import com.dorderio.core.base.formatString
import com.dorderio.core.base.putValue
import com.dorderio.core.base.string
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.MediaPermissions
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.display
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.getUriFromIntent
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.selectionDialog
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.util.toEventName
import com.dorderio.core.util.toast
import com.dorderio.core.util.upperCased
import com.dorderio.presentations.R

import de.greenrobot.event.EventBus

import java.io.File

import kotlinx.coroutines.withContext

import org.jetbrains.anko.intentFor

class FileConversionActivity : FileHandlerActivity() {

    /**
     * && binds tighter than ||, so the image permission applies when the type starts with
     * "image/", or when a VIEW intent's URI ends in .jpg, .jpeg or .png. For example, SEND with
     * type "image/png" needs readImages, while VIEW of ".../a.pdf" needs READ_EXTERNAL_STORAGE.
     * The suffix test is case-sensitive, so ".JPG" does not match.
     */
    override val requiredPermission: String
        get() = when {
            intent.type?.startsWith("image/") == true
                    || intent.action == Intent.ACTION_VIEW
                    && getUriFromIntent(intent)?.toString()?.let { it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(".png") } == true
            -> MediaPermissions.readImages
            else -> Manifest.permission.READ_EXTERNAL_STORAGE
        }

    /**
     * Stays empty until the user picks import or view in the PDF dialog; onEventMainThread ignores
     * events while it is empty.
     */
    var currentFilePath = ""

    override fun openFile() {
        val referrer = ActivityCompat.getReferrer(this)?.toString()?.removePrefix("android-app://") ?: "unknown"
        val viewing = intent.action == Intent.ACTION_VIEW
        // Only true for SEND_MULTIPLE; a VIEW intent is never treated as a multi-share.
        val multiShare = !viewing && intent.action == Intent.ACTION_SEND_MULTIPLE
        // This local shadows the activity's intent for the rest of openFile. A multi-share with
        // exactly one clip item becomes a single-item intent: the item's own intent if it has one,
        // otherwise a new intent with the same action and the item's URI, typed with the clip's
        // first MIME type. Zero items, two or more items, or no clipData keep the original intent.
        val intent = if (multiShare)
            this.intent.clipData?.takeIf { it.itemCount == 1 }?.let { clipData ->
                clipData.getItemAt(0)?.let { item ->
                    item.intent ?: Intent(this@FileConversionActivity.intent.action, item.uri).apply {
                        if ((clipData.description?.mimeTypeCount ?: 0) > 0)
                            type = clipData.description?.getMimeType(0)
                    }
                }
            } ?: this.intent
        else
            this.intent

        // Posted on EventBus after a credit is spent so the app can switch to this drawer entry.
        val drawerItem = if (viewing) DrawerItem.viewingItem() else DrawerItem.CONVERT
        val intentAction = when {
            viewing -> "action_view"
            multiShare -> "action_send_multiple"
            else -> "action_send"
        }
        // Can be null, for example for a share of several items; handleFileSuspend uses that to
        // pick batch handling.
        val uri = getUriFromIntent(intent)
        val userPrefs = userPreferences

        // Receives a readiness flag from onPdfToolsReady; false shows an error and aborts
        // handling.
        val onFileReady: (Boolean) -> Unit = { continueWithSuccess ->
            if (!continueWithSuccess) {
                toast(R.string.we_could_not_process_your_request_at_this_time)
                abortHandling()
            } else {
                // Same image test as requiredPermission, but run on the possibly rewritten intent.
                // A null uri becomes "null", which matches no extension.
                val isImage = intent.type?.startsWith("image/") == true ||
                    (viewing && uri.toString().let { it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(".png") })

                if (!isImage) {
                    // Non-image files are resolved in a coroutine tied to the activity's
                    // lifecycle.
                    lifecycleScope.launchOnMain {
                        handleFileSuspend(uri, multiShare, intent, referrer, userPrefs, intentAction, viewing, drawerItem)
                    }
                } else ImageProvider.fetchImage(intent, this) { imageInfo ->
                    Analytics.logEvent(if (viewing) "Open file" else "Share file with us", mapOf("via" to intentAction, "referrer" to referrer, "extension" to (if (imageInfo?.isPng == true) "PNG" else "JPG")))

                    // A missing image gets a different message depending on whether the file was
                    // opened or shared.
                    if (imageInfo == null) {
                        toast(if (viewing) R.string.the_selected_file_seems_to_be_missing else R.string.please_use_another_app_as_the_source)
                        finish()
                    } else {
                        // The enum ordinal travels to the service as the "index" extra.
                        val format = if (imageInfo.isPng) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG

                        Analytics.logEvent("Convert $format", mapOf("via" to intentAction))

                        val imageUri = imageInfo.uri
                        // Logged-in users who pass canImportFreePdf start the service and post
                        // drawerItem inside the useCredit callback. Everyone else starts the
                        // conversion directly, without posting.
                        if (!isNotLoggedIn && canImportFreePdf()) {
                            useCredit {
                                val serviceIntent =
                                    intentFor<ConvertToPdfService>("index" to format.ordinal).setData(imageUri)
                                startServiceSafely(serviceIntent)
                                EventBus.getDefault().post(drawerItem)
                            }
                        } else {
                            val serviceIntent =
                                intentFor<ConvertToPdfService>("index" to format.ordinal).setData(imageUri)
                            startServiceSafely(serviceIntent)
                        }

                        // Runs after either branch, with migrateDialogs false.
                        finishAndGoToApp(viewing, false)
                    }
                }
            }
        }

        // The whole flow above starts only through this callback.
        onPdfToolsReady(onFileReady)
    }

    private suspend fun handleFileSuspend(uri: Uri?, multiShare: Boolean, intent: Intent, referrer: String, userPrefs: SharedPreferences, intentAction: String, viewing: Boolean, drawerItem: DrawerItem) {
        // The config fetch is awaited before any file is resolved.
        Dorderio.configRepository.fetchConfig()

        // Only a multi-share with a null uri and two or more clip items takes the batch branch.
        // For example, SEND_MULTIPLE with three items and no single uri goes to the else branch,
        // and a plain SEND always stays here.
        if (uri != null || !multiShare || (intent.clipData?.itemCount ?: 0) <= 1) {
            val folder = pdfFolder
            val tempFolder = File(cacheDir, "temp_content_uri_folder")
            val canAccessExternal = canAccessExternalFile(referrer)

            // The pair's second value is later stored and passed on as the file's original path.
            val (file, inaccessibleExternalPath) = fileFrom(
                getUriFromIntent(intent),
                intent = intent,
                downloadFolder = folder,
                useContentUriOnly = !canAccessExternal,
                overwriteExistingFile = true,
                onDocumentNameFound = { progressDialog?.setProgressMessage(formatString(R.string.fetching_file_s, it)) },
                onExtensionFound = { extension ->
                    Analytics.logEvent(if (viewing) "Open file" else "Share file with us", mapOf("via" to intentAction, "referrer" to referrer, "extension" to extension))
                },
                tempContentUriFolder = tempFolder,
                onHeavyProcessing = { call ->
                    showProgressDialog(R.string.this_may_take_a_while, R.string.downloading_file)
                    progressDialog?.setOnDismissListener {
                        // Dismissing the download progress dialog cancels the transfer and closes
                        // the activity. finishAndGoToApp clears this listener so that later
                        // dismissals do not cancel anything.
                        call.cancel()
                        finish()
                    }
                }
            )

            afterFileResolved(file, inaccessibleExternalPath, userPrefs, intent, intentAction, viewing, drawerItem)
        }
        else {
            // A batch share without clipData ends silently.
            val clipData = intent.clipData ?: return

            // Collects every MIME type declared in the clip description, in order.
            val mimeTypes = clipData.description?.let { 0 until it.mimeTypeCount }?.map { clipData.description!!.getMimeType(it) } ?: emptyList()

            // The batch is accepted only when the description lists exactly one type and it is
            // "application/pdf". An empty list fails because firstOrNull gives null, and
            // ["application/pdf", "image/png"] fails on size.
            if (mimeTypes.size > 1 || mimeTypes.firstOrNull() != "application/pdf") {
                // Reuses the TTF prompt string, swapping "TTF" for "PDF".
                toast(string(R.string.please_select_a_ttf_file).replace("TTF", "PDF"))
                finish()
                return
            }

            val uris = ArrayList<Uri>()

            // Any item without a URI aborts the whole batch; the return inside run exits
            // handleFileSuspend.
            for (i in 0 until clipData.itemCount)
                uris += clipData.getItemAt(i)?.uri ?: run {
                    toast(R.string.unsupported_file_format)
                    finish()
                    return
                }

            // LinkedHashMap keeps the shared order; two URIs that resolve to the same File
            // collapse into one entry.
            val filesAndInaccessibleExternalPaths = LinkedHashMap<File, String?>()
            // Files are resolved off the main thread. The first null file returns true and stops
            // the loop, and false means every URI resolved.
            val failed = withContext(backgroundDispatcher) {
                for (sharedUri in uris) {
                    val folder = pdfFolder
                    val tempFolder = File(cacheDir, "temp_content_uri_folder")
                    val (file, inaccessibleExternalPath) = fileFrom(
                        sharedUri,
                        intent = null,
                        downloadFolder = folder,
                        useContentUriOnly = !canAccessExternalFile(referrer),
                        overwriteExistingFile = true,
                        onDocumentNameFound = { name -> progressDialog?.setProgressMessage(formatString(R.string.trying_to_read_s, name)) },
                        tempContentUriFolder = tempFolder
                    )
                    if (file == null) {
                        return@withContext true
                    }
                    filesAndInaccessibleExternalPaths[file] = inaccessibleExternalPath
                }
                false
            }

            if (failed) {
                toast(string(R.string.the_selected_file_seems_to_be_missing))
                finish()
                return
            }

            // importPdfs reports success; success takes the non-viewing route through
            // finishAndGoToApp.
            if (importPdfs(filesAndInaccessibleExternalPaths, intentAction, userPrefs))
                finishAndGoToApp(false, false)
            else
                finish()
        }
    }

    private fun afterFileResolved(
        file: File?,
        inaccessibleExternalPath: String?,
        userPrefs: SharedPreferences,
        intent: Intent,
        intentAction: String,
        viewing: Boolean,
        drawerItem: DrawerItem
    ) {
        // The original path is remembered under a key derived from the local file path, so it can
        // be looked up later for this file.
        if (isDialogShowing && file != null && inaccessibleExternalPath != null)
            userPrefs.putValue(
                "prefsKeyOriginalPathForPath_${file.path}",
                inaccessibleExternalPath
            )

        // When isDialogShowing is false, the request counts as abandoned: a temp copy is deleted
        // and nothing else happens.
        if (!isDialogShowing) {
            file?.deleteIfInTempFolder(null)
            return
        }

        if (file == null) {
            toast(R.string.the_selected_file_seems_to_be_missing)
            finish()
            return
        }

        // File.extension keeps its case, so "PDF" or "DOCX" fall through to the unsupported
        // branch.
        when (file.extension) {
            "pdf" -> {
                // Lets the dismiss listener tell a real choice apart from a cancelled dialog,
                // since picking an item also dismisses it.
                var madeSelection = false

                val message = string(R.string.select_an_option)

                val items = listOf(
                    string(if (isPdfFlavor) R.string.edit_everything else R.string.import_and_edit),
                    string(R.string.view)
                )

                // The first two entries are fixed, the rest map to the PDF convert actions in order
                val optionsDialog = selectionDialog(
                    message,
                    items + PdfConvertService.Action.values().map { it.actionTitle }
                ) { which ->
                    madeSelection = true
                    // Index 0 imports, 1 views, and n ≥ 2 maps to Action.values()[n - 2]; for
                    // example, which = 3 selects the second convert action.
                    when (which) {
                        0 -> {
                            // Recorded so that a cancelled credit event carrying this path's hash
                            // closes the activity.
                            currentFilePath = file.path
                            if (!isNotLoggedIn && canImportFreePdf()) {
                                val path = currentFilePath
                                // Cancelling the credit prompt closes the activity instead of
                                // leaving it open.
                                useCredit(onCancel = { finish() }) {
                                    openPdf(
                                        Project.createFromUrl(path, userPrefs, file.name, path, inaccessibleExternalPath),
                                        intentAction, true, true
                                    )
                                }
                            } else {
                                openPdf(
                                    Project.createFromUrl(currentFilePath, userPrefs, file.name, currentFilePath, inaccessibleExternalPath),
                                    intentAction, true, true
                                )
                            }
                        }
                        1 -> {
                            currentFilePath = file.path
                            // purge is true only when the incoming data URI belongs to this app's
                            // own fileprovider authority.
                            viewRawPdf(
                                file,
                                intentAction,
                                purge = intent?.data?.authority == "$packageName.fileprovider",
                                originalPath = inaccessibleExternalPath
                            )
                        }
                        else -> {
                            val action = PdfConvertService.Action.values()[which - 2]
                            Analytics.logEvent("Convert PDF", mapOf("via" to intentAction, "action" to action.toEventName()))
                            // Logged-in users spend a credit and start the conversion. Guests are
                            // redirected to the PDFs tab when viewing, or to the convert screen
                            // otherwise, and andDo then starts the service and finishes.
                            if (!isNotLoggedIn) {
                                useCredit {
                                    startServiceSafely(
                                        intentFor<PdfConvertService>("index" to action.ordinal, "item" to file.path).setData(null)
                                    )
                                    EventBus.getDefault().post(drawerItem)
                                }
                                finishAndGoToApp(viewing, false)
                            } else {
                                // Cleared so the redirect's dismissal of the progress dialog does
                                // not run the cancel-and-finish listener.
                                progressDialog?.setOnDismissListener(null)
                                val andDo = {
                                    startServiceSafely(
                                        intentFor<PdfConvertService>("index" to action.ordinal, "item" to file.path).setData(null)
                                    )
                                    finish()
                                }
                                if (viewing)
                                    RedirectTarget.TAB(this, BottomTab.PDFS.name, andDo = andDo)
                                else
                                    RedirectTarget.CONVERT(this, andDo = andDo)
                            }
                        }
                    }
                }.display()

                // display() may return null, in which case no list hook or dismiss handling is
                // attached.
                if (optionsDialog != null) {
                    // Hands the dialog's list view to pdfActions.actionList.
                    pdfActions.actionList.set(optionsDialog.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))

                    // Closing the dialog without a choice deletes a temp copy and finishes the
                    // activity.
                    optionsDialog.setOnDismissListener {
                        if (!madeSelection) {
                            file.deleteIfInTempFolder(null)
                            finish()
                        }
                    }
                }
            }
            "ai", "doc", "docx", "ppt", "pptx" -> {
                // Relies on Format having a constant named like the upper-cased extension, for
                // example "pptx" to PPTX; valueOf throws IllegalArgumentException for a name it
                // lacks.
                val format = ConvertToPdfService.Format.valueOf(file.extension.upperCased())

                Analytics.logEvent("Convert $format", mapOf("via" to intentAction))

                // Guests convert directly without posting drawerItem. Logged-in users always go
                // through useCredit here, with no canImportFreePdf check.
                if (isNotLoggedIn) {
                    startServiceSafely(
                        intentFor<ConvertToPdfService>("index" to format.ordinal, "item" to file.path).setData(null)
                    )
                } else {
                    useCredit {
                        startServiceSafely(
                            intentFor<ConvertToPdfService>("index" to format.ordinal, "item" to file.path).setData(null)
                        )
                        EventBus.getDefault().post(drawerItem)
                    }
                }

                // Called in both cases, with migrateDialogs false.
                finishAndGoToApp(viewing, false)
            }
            else -> {
                // Any other extension is rejected and its temp copy removed.
                toast(R.string.unsupported_file_format)
                file.deleteIfInTempFolder(null)
                finish()
            }
        }
    }

    /**
     * Logged-in users just finish unless migrateDialogs is true while offline. Guests are
     * redirected to the PDFs tab when viewing, or to the convert screen otherwise, and finish
     * afterwards. Every caller here passes false, so logged-in users always just finish.
     */
    fun finishAndGoToApp(viewing: Boolean, migrateDialogs: Boolean) {
        // Cleared first so that finishing does not trigger the download-cancel listener.
        progressDialog?.setOnDismissListener(null)

        if (!isNotLoggedIn && (!migrateDialogs || !isOfflineMode))
            finish()
        else if (viewing)
            RedirectTarget.TAB(this, BottomTab.PDFS.name) { finish() }
        else {
            RedirectTarget.CONVERT(this) { finish() }
        }
    }

    override fun onEventMainThread(event: Event) {
        // A cancelled credit event carries a path hash as its value; it finishes the activity only
        // when it matches the hash of the path chosen in the PDF dialog.
        if (event.command == "cmdUseCreditCancelled" && currentFilePath.isNotEmpty()) {
            if (event.value == currentFilePath.hashCode()) {
                finish()
            }
        }
    }
}
