/*
 * Takes a PDF handed over by a view intent, gets a local copy off the main thread, and sends it to
 * the editor, a raw viewer or a new project import. openFile logs the open and waits for
 * onPdfToolsReady. The flag that callback passes decides whether the file is processed or only an
 * error toast is shown. The local path is mapped to the original external path in user
 * preferences. The progress dialog's dismiss listener is replaced at each stage, so closing it
 * either cleans up and finishes the activity or does nothing once a later step owns the flow.
 */
package com.dorderio.app

import android.Manifest
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.findImportedPdf
import com.dorderio.app.utilities.getPdfFolder
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.importPdf as openPdfProject
import com.dorderio.app.utilities.onPdfToolsReady
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.usesContentUriOnly
import com.dorderio.app.utilities.viewRawPdf
import com.dorderio.core.base.formatStringRes
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.put
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.getUriFromIntent
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.select
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.io.File
import kotlinx.coroutines.withContext

class PdfRedirectActivity : FileHandlerActivity() {
    override val layoutRes = R.layout.activity_container_no_toolbar

    override val requiredPermission = Manifest.permission.READ_EXTERNAL_STORAGE
    override val permissionMessage = R.string.s_needs_access_to_your_external_storage_for_you_to_edit_a_pdf

    override fun openFile() {
        val referrer = ActivityCompat.getReferrer(this)?.toString()?.removePrefix("android-app://") ?: "unknown"
        Analytics.track(
            "Open file",
            mapOf("via" to "action_view", "referrer" to referrer, "extension" to "PDF")
        )

        // Read once and reused by the callback, both for the path mapping and for creating a
        // Project.
        val userPrefs = userPreferences

        // When purge is false, a toast is shown and the progress dialog is dismissed, but the
        // activity is not finished here.
        val handleFile: (Boolean) -> Unit = { purge ->
            if (purge) lifecycleScope.launchOnMain {
                Dorderio.configRepository.fetchConfig()

                // fileFrom yields the local file plus the external path the app could not read
                // directly, and runs on the IO dispatcher because it may copy or download.
                val (file, inaccessibleExternalPath) = withContext(ioDispatcher) {
                    val sourceIntent = intent
                    val tempFolder = File(cacheDir, "temp_content_uri_folder")
                    val permanentFolder = getPdfFolder()
                    this@PdfRedirectActivity.fileFrom(
                        getUriFromIntent(sourceIntent),
                        intent = sourceIntent,
                        tempContentUriFolder = tempFolder,
                        useContentUriOnly = usesContentUriOnly(referrer),
                        overwriteExistingFile = true,
                        onDocumentNameFound = { progressDialog?.setProgressMessage(formatStringRes(R.string.fetching_file_s, it)) },
                        downloadFolder = permanentFolder,
                        onHeavyProcessing = { call ->
                            showProgressDialog(R.string.this_may_take_a_while, R.string.downloading_file)
                            // Dismissing the progress dialog aborts the download
                            progressDialog?.setOnDismissListener {
                                call.cancel()
                                finish()
                            }
                        }
                    )
                }

                // If the activity stopped while fetching, the temp copy is removed and no UI is
                // touched.
                if (!isRunning) {
                    file?.deleteIfInTempFolder()
                } else if (file == null) {
                    showToastRes(R.string.unable_to_read_selected_pdf)
                    finish()
                } else {
                    // The key is built from the local path, so a later lookup by that path
                    // recovers the original external location.
                    userPrefs.put("prefsKeyOriginalPathForPath_${file.path}", inaccessibleExternalPath, null)
                    // Until a later step replaces this listener, closing the progress dialog
                    // deletes any temp copy and ends the activity.
                    progressDialog?.setOnDismissListener {
                        file.deleteIfInTempFolder()
                        finish()
                    }

                    // Files from this app's own file provider skip the imported-PDF lookup and, in
                    // the presentations app, are viewed with purge set to true.
                    val fromFileProvider = intent?.data?.authority == "$packageName.fileprovider"
                    if (!fromFileProvider && isNotLoggedIn) {
                        findImportedPdf(file.name) {
                            // Order of cases: the PDF flavor with a match shows an Edit/View
                            // choice, any other match opens the editor, no match in the
                            // presentations app views the raw file, and otherwise a project is
                            // created from the file path.
                            if (isPdfFlavor && it != null) {
                                // Separates a dismissal caused by choosing an option from a
                                // cancel; only a cancel deletes the temp copy and finishes.
                                var madeSelection = false
                                val items = listOf(
                                    getStringRes(com.stripe.android.R.string.edit),
                                    getStringRes(R.string.view)
                                )
                                val dialog = select(getStringRes(R.string.select_an_option), items) { option ->
                                    madeSelection = true

                                    when (option) {
                                        0 -> it.editImportedPdf(referrer) // Edit.
                                        1 -> viewRawPdf(file, "action_view", purge = false, originalPath = inaccessibleExternalPath, showEditingOptions = false) // View.
                                    }
                                }.showDialog()

                                // When showDialog returns null, only the progress dialog is
                                // dismissed and the activity stays open.
                                if (dialog != null) {
                                    pdfActions.actionList.set(dialog.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))

                                    // The old listener is cleared first; otherwise dismissing the
                                    // progress dialog would delete the file and finish while the
                                    // choice dialog is still showing.
                                    progressDialog?.setOnDismissListener(null)
                                    dismissProgressDialog()

                                    dialog.setOnDismissListener {
                                        if (!madeSelection) {
                                            file.deleteIfInTempFolder()
                                            finish()
                                        }
                                    }
                                } else {
                                    dismissProgressDialog()
                                }
                            } else if (it != null) {
                                it.editImportedPdf(referrer)
                            } else if (isPresentationsApp) {
                                viewRawPdf(file, "action_view", purge = false, originalPath = inaccessibleExternalPath, showEditingOptions = null)
                            } else {
                                openPdfProject(
                                    Project.createFromUrl(file.path, userPrefs, file.name, file.path, inaccessibleExternalPath),
                                    "action_view"
                                )
                            }
                        }
                    } else if (isPresentationsApp) {
                        progressDialog?.setProgressMessage(getStringRes(R.string.loading))
                        viewRawPdf(file, "action_view", purge = fromFileProvider, originalPath = inaccessibleExternalPath, showEditingOptions = null)
                    }
                }
            } else {
                showToastRes(R.string.we_could_not_process_your_request_at_this_time)
                dismissProgressDialog()
            }
        }

        onPdfToolsReady(handleFile)
    }

    /**
     * Fetches the project by encodedId, using an empty id when it is null. The fetched project
     * only confirms that it exists; the toast title and the editor target come from the receiver.
     * Either way the activity finishes afterwards.
     */
    private fun Project.editImportedPdf(referrer: String) {
        Analytics.track("PDF editor shortcut", mapOf("referrer" to referrer))

        fetchProjectWithId(encodedId.orEmpty()) { project ->
            if (project != null) {
                showToastMessage(formatStringRes(R.string.opening_pdf_project_named_s, this@editImportedPdf.title))
                RedirectTarget.OPEN_EDITOR.go(
                    this@PdfRedirectActivity,
                    this@editImportedPdf.encodedId,
                    project = this@editImportedPdf
                )
            } else showError()

            // Clearing the listener keeps a later dismissal of the progress dialog from deleting
            // the file or calling finish again.
            progressDialog?.setOnDismissListener(null)
            finish()
        }
    }
}
