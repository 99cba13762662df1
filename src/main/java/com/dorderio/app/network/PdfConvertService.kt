/*
 * Turns a PDF, once the PdfUploadService parent has handled it, into one of six conversions:
 * split, merge, shrink, or convert to JPG, PNG or DOC. isIntentValid resolves the action from the
 * intent or from a per-path preference, and records the shrink and project flags. onPdfProcessed
 * and shouldFlatten then read those fields. After processing, the service either posts an
 * action-required notification that routes through RedirectActivity, or builds the project, stores
 * a share-after-download record and starts PdfExportService directly.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Drawable
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.IExportFormat
import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfConvertService.Action.*
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.fillPagesAsync
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.loadProjectFromIntent
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.core.base.loadFormattedString
import com.dorderio.core.base.loadString
import com.dorderio.core.base.putInt
import com.dorderio.core.base.putJson
import com.dorderio.core.base.remove
import com.dorderio.core.util.logException
import com.dorderio.core.util.Logger2.d
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.log
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals

class PdfConvertService : PdfUploadService(
        "prefsKeyConvertStatus",
        "cmdPdfConvertProgress",
        "cmdPdfConvertSuccess",
        "cmdPdfConvertFail"
) {
    override val displayName = "Convert bigger PDF"

    /**
     * Each action carries the format it exports to, an icon, an optional title resource and
     * whether it runs on the device. MERGE_PDF has no export format. The ordinal is what gets
     * stored in preferences and passed as "index", so reordering entries changes the meaning of
     * saved values.
     */
    enum class Action(val exportFormat: ExportFormat? = null, override val iconId: Int, override val titleId: Int?, val canHandleOffline: Boolean = false) : IExportFormat {
        SPLIT_PDF(ExportFormat.PDF, R.drawable.convert_split_pdf, R.string.split_pdf, true),
        MERGE_PDF(null, R.drawable.convert_merge_pdfs, R.string.merge_pdfs, true),
        SHRINK_PDF(ExportFormat.SMALL_PDF, R.drawable.convert_shrink_pdf, R.string.compress_pdf),
        PDF_TO_JPG(ExportFormat.JPG, R.drawable.convert_pdf_jpg, null, true),
        PDF_TO_PNG(ExportFormat.PNG, R.drawable.convert_pdf_png, null, true),
        PDF_TO_DOC(ExportFormat.DOC, R.drawable.convert_pdf_doc, null);

        /**
         * Built only when there is no titleId but there is a format. For example, PDF_TO_JPG
         * formats the conversion string with "PDF" and "JPG", while SPLIT_PDF returns null.
         */
        override val title get() = if (titleId != null || exportFormat == null) null else loadFormattedString(R.string.s1_to_s2_conversion, "PDF", exportFormat!!.name)
        override val contentDescription get() = null
        override val index get() = ordinal
        override val icon: Drawable? = null

        /** The free tier covers the tools that run on the device; the others need a paid plan. */
        val free: Boolean get() = canHandleOffline

        /**
         * Split, merge and shrink all have a titleId, so title is null for them and the resource
         * string is used. The three format conversions fill convert_to_s with the format name,
         * e.g. "DOC".
         */
        val actionTitle get() = when (this) {
            SPLIT_PDF, MERGE_PDF, SHRINK_PDF -> title ?: titleId?.let { loadString(it) } ?: throw IllegalStateException()
            PDF_TO_JPG, PDF_TO_PNG, PDF_TO_DOC -> loadFormattedString(R.string.convert_to_s, exportFormat!!.name)
        }

        companion object
    }

    /**
     * Stays null until isIntentValid maps an index. While it is null, onPdfProcessed only shows an
     * error.
     */
    var action: Action? = null

    override val conversionName: String? get() = action?.name
    /**
     * Also read by shouldFlatten. onPdfProcessed reads its own shrink extra instead.
     */
    var shrink = false
    var projectValid = false

    /**
     * An explicit "index" extra wins and is saved under a key for this path, so a later intent for
     * the same path without the extra recovers the action. With no extra and nothing saved, act
     * stays -1 and the intent is rejected.
     */
    override fun isIntentValid(path: String, intent: Intent): Boolean {
        val act = if (intent.hasExtra("index")) {
            val index = intent.getIntExtra("index", -1)

            if (path.isNotEmpty())
                getUserPreferences().putInt("prefsKeyPdfConversionForPath_$path", index)

            index
        } else {
            if (path.isNotEmpty())
                getUserPreferences().getInt("prefsKeyPdfConversionForPath_$path", -1)
            else
                -1
        }

        return if (act > -1) {
            action = Action.values()[act]

            shrink = intent.getBooleanExtra("shrink", false)

            val project = intent.projectFromIntent()

            // True when the intent brings no project or a raw PDF. Only shouldFlatten uses it.
            projectValid = project == null || project.isRawPdf

            if (path.isNotEmpty()) {
                d("About to upload $path for: $action")

                // A stored value of "{}" or unreadable JSON counts as no pending import.
                // Cancellation is rethrown so it is not logged and swallowed like other errors.
                val importStatus = try {
                    getUserPreferences().getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }?.fromJsonOrNull<ConversionStatus>()
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    log(6, t)
                    null
                }

                // A pending import for this same path is closed out here, and its success event is
                // posted once conversion takes over the file.
                if (importStatus?.path == path) {
                    getUserPreferences().remove("prefsKeyPdfImportStatus")
                    Event("cmdPdfImportSuccess").postDelayed(0L)
                }
            }

            true
        } else {
            logException(IllegalStateException("No action passed to PdfConvertService"))
            false
        }
    }

    override fun onPdfProcessed(url: String, path: String, name: String, numPages: Int, originalIntent: Intent, intentForLater: Intent?) {
        // When action is null, the let block is skipped and the elvis branch reports a generic
        // error for the url.
        action?.let { action ->
            scope.launchOnMain {
                val sp = getUserPreferences()
                val pages = originalIntent.getIntArrayExtra("PAGES")
                val zip = originalIntent.getBooleanExtra("zip", false)
                val shrink = originalIntent.getBooleanExtra("shrink", false)
                val shareToPackage = originalIntent.getStringExtra("SHARE_TO_PACKAGE")

                sp.remove("prefsKeyPdfConversionForPath_$path")

                // For example, PDF_TO_JPG with no PAGES extra needs page selection when numPages
                // is 3, but exports straight away when numPages is 1. MERGE_PDF always waits for
                // the user.
                val interactionRequired = when (action) {
                    SPLIT_PDF -> pages == null
                    MERGE_PDF -> true
                    SHRINK_PDF, PDF_TO_DOC -> false
                    PDF_TO_JPG, PDF_TO_PNG -> pages == null && numPages > 1
                }

                // The id derived from the url is also the PendingIntent request code, which keeps
                // one pending intent per url.
                val notificationId = NotificationService.getNotificationId(url)
                val convertIntent = PendingIntent.getActivity(this@PdfConvertService, notificationId,
                        AnkoInternals.createIntent(this@PdfConvertService, RedirectActivity::class.java, arrayOf("index" to RedirectTarget.CONVERT.ordinal,
                                "item" to url,
                                "argAction" to action.name
                        )),
                        pendingIntentFlags)

                // Flattened conversions skip the PDF limits check
                if (shouldFlatten || !exceedsPdfLimits(false, numPages, url, File(path), displayName, notificationId)) {
                    // A split that needs page choice on a one-page file is reported as an error
                    // instead of posting a notification.
                    if (action == SPLIT_PDF && interactionRequired && numPages < 2)
                        showError(null, url, loadString(R.string.pdf_has_only_one_page_and_cannot_be_split), name, FileAction.UPLOAD_OTHER)
                    else {
                        // The loaded project is discarded here; the call is made only for merge or
                        // flattened runs.
                        if (action == MERGE_PDF || shouldFlatten)
                            Project.fromPath(path, this@PdfConvertService, sp)

                        // The notification auto-cancels only when the user must act. Otherwise the
                        // success path below hides it explicitly.
                        notifyActionRequired(
                                url,
                                loadFormattedString(R.string.action_required_for_s, name),
                                action = FileAction.valueOf(action.name),
                                intent = convertIntent,
                                autoCancel = interactionRequired
                        ) {
                            when (action) {
                                SPLIT_PDF -> it.addAction(R.drawable.ic_call_split_24dp, action.actionTitle, convertIntent)
                                MERGE_PDF -> it.addAction(R.drawable.ic_call_merge_24dp, action.actionTitle, convertIntent)
                                SHRINK_PDF -> it.addAction(R.drawable.ic_shrink_file_24dp, action.actionTitle, convertIntent)
                                PDF_TO_JPG -> it.addAction(R.drawable.ic_photo_library_24dp, action.actionTitle, convertIntent)
                                PDF_TO_PNG -> it.addAction(R.drawable.ic_photo_library_24dp, action.actionTitle, convertIntent)
                                PDF_TO_DOC -> it.addAction(R.drawable.ic_insert_drive_file_24dp, action.actionTitle, convertIntent)
                            }
                        }

                        // The project is built on defaultDispatcher, off the main thread. A
                        // project carried in the intent is reused with its url updated; otherwise
                        // one is created from the url.
                        if (!interactionRequired) {
                            val project = withContext(defaultDispatcher) {
                                originalIntent.loadProjectFromIntent()?.also { it.updateUrl(url) } ?: Project.createFromUrl(url, prefs = sp, name = name, path = path)
                            }

                            fillPagesAsync(this@PdfConvertService, project) { loadedProject ->
                                if (loadedProject != null) {
                                    successKey?.let { i -> cancelNotification(i) }
                                    hideNotification(path, false)
                                    hideNotification(url, true)

                                    // Missing PAGES means every page: numPages 4 gives [0, 1, 2,
                                    // 3].
                                    val p = pages ?: (0 until numPages).toList().toIntArray()
                                    // This cannot hit MERGE_PDF's null format, because merge
                                    // always requires interaction and never reaches this branch.
                                    val exportFormat = action.exportFormat!!

                                    // The record is keyed by the export endpoint url so the
                                    // download step can find it. The Format is picked per action,
                                    // with the three PDF-producing actions sharing Format.PDF.
                                    sp.putJson("prefsKeyShareAfterDownload_" + exportFormat.toEndpointUrl(url), OnDownload(loadedProject, p.toList(), shareToPackage, when (action) {
                                        SPLIT_PDF, MERGE_PDF, SHRINK_PDF -> Format.PDF
                                        PDF_TO_JPG -> Format.JPG
                                        PDF_TO_PNG -> Format.PNG
                                        PDF_TO_DOC -> Format.DOC
                                    }, zip, false), null)

                                    // splitWhenDone is set only for SPLIT_PDF when the original
                                    // intent asked to shrink.
                                    startServiceSafely(PdfExportService.createIntent(this@PdfConvertService, loadedProject, url, name, action.exportFormat, p, splitWhenDone = action == SPLIT_PDF && shrink))
                                } else
                                    failureWithTitle(null, url, loadString(R.string.please_upload_the_file_again), R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_AGAIN)
                            }
                        }
                    }
                }
            }
        } ?: showError(null, url)
    }

    /**
     * True only for SPLIT_PDF or MERGE_PDF with a valid project, no shrink and presentations
     * unlocked. Both listed actions are offline-capable, so SHRINK_PDF and the format conversions
     * always return false.
     */
    override val shouldFlatten: Boolean get() = projectValid && !shrink && action?.canHandleOffline == true && isPresentationsUnlocked && action in arrayOf(SPLIT_PDF, MERGE_PDF)

    override val heading get() = action?.name

    /**
     * Falls back to the generic uploading text while no action has been resolved.
     */
    override val processingText: String get() = action?.actionTitle ?: loadString(R.string.uploading)

    companion object
}
