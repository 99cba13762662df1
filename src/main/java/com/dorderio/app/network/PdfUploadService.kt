/*
 * Takes a PDF named by an intent, checks it, and either passes an already uploaded copy on or
 * flattens and uploads it, reporting each outcome through notifications. handleIntent reads the
 * file, password, name and optional web URL from the intent and preferences. For a URL that is not
 * being re-uploaded, it pings the server first and picks a local copy, a re-upload, a server
 * download or a failure. handlePdf classifies the page count, applies limits, and either calls
 * onPdfProcessed directly or goes through flattenPdf and uploadPdf. The reuploading flag is shared
 * between these steps and is also carried in the intent's "REUPLOADING" extra.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.onPdfUploaded as cacheUploadedPdf
import com.dorderio.app.utilities.fillPagesAsync
import com.dorderio.app.utilities.getPdfFolder
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putLong
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.unmask
import com.dorderio.presentations.R
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals

abstract class PdfUploadService(
    name: String?,
    promiseId: String,
    triggerId: String,
    consentId: String
) : FileUploadService(name, promiseId, triggerId, consentId) {
    /**
     * Set while a file is uploaded again in place of the one at an existing URL.
     */
    private var reuploading = false
    /**
     * Default resource behind failedToProcessIdRes, which subclasses may replace by overriding
     * that property.
     */
    private val failedToProcessId: Int = R.string.failed_to_process_s

    /**
     * The string resource for a message that a file with a given name could not be processed.
     */
    open val failedToProcessIdRes: Int
        get() = this.failedToProcessId

    /**
     * When true, handlePdf skips the limit check, and a local file without a URL goes to
     * onPdfProcessed with its path instead of being uploaded.
     */
    open val shouldFlatten: Boolean
        get() {
            return false;
        }

    /**
     * Edit mode: handlePdf flattens and sets forConversion false, uploadPdf shows uploading text,
     * and most failures send an "Edit PDF fail" analytics event.
     */
    open val isEditing: Boolean
        get() {
            return false;
        }

    /**
     * Passed to exceedsPdfLimits when handlePdf checks the page and size limits.
     */
    abstract val displayName: String

    /**
     * The default accepts every intent; a false result makes handleIntent show a failure for the
     * item and stop there.
     */
    open fun isIntentValid(path: String, intent: Intent): Boolean {
        return true;
    }

    /**
     * Fixed for all subclasses, together with the three overrides below, so they cannot change
     * these settings.
     */
    final override val keepsSourceFile: Boolean = true

    final override val contentUriFolder: File?
        get() = getPdfFolder()
    /**
     * Reported as false for every subclass of this service.
     */
    final override val isUploadEnabled: Boolean
        get() = false
    /**
     * Notifications show the shared processingText.
     */
    final override val notificationText: String
        get() = this.processingText

    /**
     * The cached entry is dropped only for the pending URI and only outside a re-upload, so
     * cancelling a re-upload keeps the cached copy of the old file.
     */
    override fun cancelUpload(uri: String): Boolean {
        if (matchesPendingUri(uri) && !reuploading) uri.removeFromCache();
        return super.cancelUpload(uri);
    }

    /**
     * Cancels the upload without removing the file from the cache.
     */
    fun prepareUriDirect(uri: String): Boolean {
        return super.cancelUpload(uri);
    }

    /**
     * url is the existing remote URL for an unchanged file, the local path when shouldFlatten
     * skips upload, or the new URL after upload; originalIntent is null only in the last case.
     */
    abstract fun onPdfProcessed(
        url: String,
        path: String,
        name: String,
        pageCount: Int,
        intent: Intent,
        originalIntent: Intent?
    )

    /**
     * Uploads an already flattened file, records it with cacheUploadedPdf, then calls onSuccess
     * with the new URL; reuploadedUrl is non-null only when a previous upload at that URL is being
     * replaced.
     */
    suspend fun uploadPdf(
        intent: Intent,
        file: File?,
        path: String,
        flattened: Boolean,
        forConversion: Boolean,
        reuploadedUrl: String?,
        prefs: SharedPreferences,
        onSuccess: (String) -> Unit
    ) {
        // Storing the flag in the intent lets a later handleIntent on the same intent restore it.
        if (reuploadedUrl != null) {
            reuploading = true
            intent.putExtra("REUPLOADING", true)
        }
        // Modification time saved for the old URL, passed on to cacheUploadedPdf; a fresh upload
        // uses 0.
        val modified: Long =
            if (reuploadedUrl != null) prefs.getLong("prefsKeyPdfModified_$reuploadedUrl") else 0L
        // "Processing" text appears only outside edit mode with processing enabled; otherwise the
        // text says "uploading".
        val processingTextRes: Int =
            if (!isEditing && isPdfProcessingEnabled())
                R.string.processing_s else R.string.uploading_s

        uploadWithDefaults(
            intent, file, path, prefs,
            fileType = "pdf",
            extension = "pdf",
            progressText = formatString(processingTextRes, file?.name ?: ""),
            isReupload = reuploadedUrl != null,
            onError = { error ->
                if (isEditing) {
                    // Upload errors are only logged here in edit mode; any other reaction comes
                    // from uploadWithDefaults.
                    Analytics.event("Edit PDF fail", mapOf("error" to error))
                }
            }
        ) { url ->
            cacheUploadedPdf(url, path, modified, flattened, forConversion, reuploadedUrl, prefs)
            // Runs after the upload is cached, so onSuccess sees the stored entry.
            onSuccess(url)
        }
    }

    override fun handleIntent(intent: Intent) {
        // Restores the re-upload state from the intent, because this service instance may have
        // been reset between calls.
        this.reuploading = intent.getBooleanExtra("REUPLOADING", false)

        val prefs = getUserPreferences()

        intent.getFile(prefs) { file ->
            runPdfIntent(this@PdfUploadService) { _ ->
                val url = intent.getStringExtra("item")?.takeIf { it.isWebUrl() }
                val path = file?.path ?: ""
                // The password is kept per local path in masked form and unmasked before use.
                val password = unmask(prefs.getString("prefsKeyPdfPasswordForPath_$path"))
                // A remote item takes its stored display name; a local one uses the file name, or
                // "PDF" when there is no file.
                val name = if (url != null) {
                    prefs.getString("prefsKeyNameForUrl_$url")
                } else {
                    file?.name ?: "PDF"
                }

                // Save the folder ID if there is one
                val folderId = intent.getLongExtra("argFolderId", 0L)
                // 0 is the default of the extra and is treated as no folder, so nothing is stored.
                if (folderId != 0L) {
                    prefs.putLong("prefsKeyPdfFolderIdForPath_$path", folderId)
                }

                // Notifications are keyed by the remote URL when there is one, otherwise by the
                // local path.
                val itemUrl = url ?: path
                hideNotification(itemUrl, false)

                logDebug("Handling file $path ($name)")

                if (path.isEmpty()) logWarning("File path is empty")

                if (!isIntentValid(path, intent)) {
                    showFailure(null, itemUrl)
                } else if (url != null && !reuploading) {
                    pingForExistingLink(url, this@PdfUploadService, tag = "PDF upload") { connection, code ->
                        when (code) {
                            // Server copy present and local file exists: handle the local copy
                            // with the URL, so handlePdf can pass an unchanged file on without
                            // uploading.
                            HttpURLConnection.HTTP_OK -> {
                                if (file != null && !withContext(ioDispatcher) { !file.exists() }) {
                                    handlePdf(file, path, password, name, url, intent, prefs)
                                    return@pingForExistingLink false
                                }
                            }
                            // A forbidden response is handled as a missing server copy.
                            HttpURLConnection.HTTP_FORBIDDEN -> {
                                if (file != null && !withContext(ioDispatcher) { !file.exists() }) {
                                    // Rate limit on re-uploads: for example, with a 60,000 ms
                                    // interval and a last re-upload 20,000 ms ago, the difference
                                    // is below the limit, so the user is asked to contact support.
                                    if (System.currentTimeMillis() - prefs.getLong(
                                            "prefsKeyLastReuploadForUrl_$url"
                                        ) < ServerConfig.minReuploadInterval()
                                    ) {
                                        if (isEditing) {
                                            Analytics.event(
                                                "Edit PDF fail",
                                                mapOf("error" to "missing_remote_file")
                                            )
                                        }
                                        showFailure(
                                            null,
                                            url,
                                            formatString(
                                                R.string.something_went_wrong_please_contact_s,
                                                AppInfo.supportContact()
                                            ),
                                            action = FileAction.CONTACT
                                        )
                                        return@pingForExistingLink false
                                    }
                                    // Otherwise the local copy is uploaded again; url is passed as
                                    // null so the unchanged-file shortcut is skipped and the file
                                    // is flattened and uploaded.
                                    reuploading = true
                                    intent.putExtra("REUPLOADING", true)
                                    handlePdf(file, path, password, name, null, intent, prefs)
                                    return@pingForExistingLink false
                                }
                                // No local copy exists to re-upload, so the user is asked to
                                // upload the file again.
                                if (isEditing) {
                                    Analytics.event(
                                        "Edit PDF fail",
                                        mapOf("error" to "missing_file")
                                    )
                                }
                                failureWithTitle(
                                    null,
                                    url,
                                    getTextResource(R.string.please_upload_the_file_again),
                                    R.string.the_selected_file_seems_to_be_missing,
                                    FileAction.UPLOAD_AGAIN
                                )
                                return@pingForExistingLink false
                            }
                            else -> {
                                // Any other status ends with the subclass's "failed to process"
                                // message, and the status code goes into the analytics error.
                                if (isEditing) {
                                    Analytics.event(
                                        "Edit PDF fail",
                                        mapOf("error" to "ping_http_$code")
                                    )
                                }
                                showFailure(
                                    intent,
                                    url,
                                    formatString(
                                        failedToProcessIdRes,
                                        name
                                    )
                                )
                                return@pingForExistingLink false
                            }
                        }

                        // No usable local copy, so read the file from the server
                        showProgress(
                            url,
                            formatString(
                                R.string.trying_to_read_s,
                                name
                            ),
                            indeterminate = true,
                            ongoing = true
                        )

                        // Only an HTTP_OK response without an existing local file reaches this
                        // point; the project is built from the URL and the stored name.
                        val project = Project.createFromUrl(url, prefs, name)

                        // The open connection from the ping is handed on; this is the only branch
                        // where the callback returns true.
                        fillPagesAsync(project, true, connection) { filledProject ->
                            if (filledProject != null) {
                                hideNotification(url, false)

                                // The downloaded copy is handled with an empty password and its
                                // printable page count, so handlePdf does not count the pages
                                // again.
                                handlePdf(
                                    File(filledProject.path),
                                    filledProject.path,
                                    "",
                                    name,
                                    url,
                                    intent,
                                    prefs,
                                    filledProject.printablePageCount
                                )
                            } else {
                                // Download failed: the user is told to fetch a copy from the
                                // server.
                                if (isEditing) {
                                    Analytics.event(
                                        "Edit PDF fail",
                                        mapOf("error" to "missing_file")
                                    )
                                }
                                failureWithTitle(
                                    intent,
                                    url,
                                    getTextResource(R.string.to_fix_this_please_download_a_copy_from_the_server),
                                    R.string.the_selected_file_seems_to_be_missing
                                )
                            }
                        }
                        return@pingForExistingLink true
                    }
                } else {
                    // Local files and re-uploads skip the ping and go straight to handlePdf.
                    scope.launchOnMain {
                        handlePdf(file, path, password, name, null, intent, prefs)
                    }
                }
            }
        }
    }

    /**
     * Checks the local copy of a PDF and reports missing files, passwords, unreadable files and
     * unsupported formats. Otherwise the already uploaded file is passed on as it is, or the file is
     * flattened and uploaded.
     *
     * @param url The URL from which the local file was downloaded, or null for a local file.
     * @param knownPageCount The page count if it is already known, by default taken from the intent.
     */
    suspend fun handlePdf(
        file: File?,
        path: String,
        password: String,
        name: String,
        url: String?,
        intent: Intent,
        prefs: SharedPreferences,
        knownPageCount: Int? = intent.getIntExtra("argPageCount", -1).takeIf { it >= 0 }
    ) {
        // Notifications for this run are keyed by the URL if known, otherwise the path.
        val uri = url ?: path
        // Also used as the request code of the password PendingIntents below.
        val notificationId = NotificationService.getNotificationId(uri)

        // Continues only if the file exists and the path is non-empty; otherwise the missing-file
        // failure at the end is shown.
        if (file != null && !withContext(ioDispatcher) { !file.exists() } && path.isNotEmpty()) {
            scope.launchOnMain {
                showProgress(
                    uri,
                    formatString(R.string.trying_to_read_s, name),
                    indeterminate = true,
                    ongoing = true
                )

                // A known count is used first. The default of knownPageCount turns a missing or
                // negative "argPageCount" extra into null, so the file is counted.
                val pages: Int = knownPageCount ?: file.getPageCount()
                // Editing always flattens and is never for conversion; outside edit mode it is the
                // reverse.
                val flatten = isEditing
                val forConversion = !isEditing

                // -1 with no password means a password is needed; the notification opens
                // PdfPasswordActivity with the path and the action ordinal.
                if (pages == -1 && password.isEmpty()) {
                    if (isEditing) {
                        Analytics.event("Edit PDF WIP", mapOf("error" to "pending_password"))
                    }
                    val action = FileAction.ENTER_PASSWORD
                    failureWithTitle(
                        null,
                        uri,
                        getTextResource(R.string.pdf_is_protected_by_a_password),
                        R.string.please_enter_password,
                        action,
                        PendingIntent.getActivity(
                            this@PdfUploadService,
                            notificationId,
                            AnkoInternals.createIntent(
                                this@PdfUploadService,
                                PdfPasswordActivity::class.java,
                                arrayOf("item" to path, "index" to action.ordinal)
                            ),
                            pendingIntentFlags()
                        )
                    )
                    return@launchOnMain
                }

                // -1 even with a password means that password was rejected, so the user is asked
                // to enter it again.
                if (pages == -1) {
                    if (isEditing) {
                        Analytics.event("Edit PDF WIP", mapOf("error" to "wrong_password"))
                    }
                    val action = FileAction.REENTER_PASSWORD
                    failureWithTitle(
                        null,
                        uri,
                        getTextResource(R.string.wrong_password),
                        R.string.please_enter_password,
                        action,
                        PendingIntent.getActivity(
                            this@PdfUploadService,
                            notificationId,
                            AnkoInternals.createIntent(
                                this@PdfUploadService,
                                PdfPasswordActivity::class.java,
                                arrayOf("item" to path, "index" to action.ordinal)
                            ),
                            pendingIntentFlags()
                        )
                    )
                    return@launchOnMain
                }

                // -2 and 0 are unreadable files; the extension's MIME type decides between a "not
                // a PDF" message and a read error.
                if (pages == -2 || pages == 0) {
                    val isNotAPdf = file.extension.mimeTypeOf != "application/pdf"

                    if (isEditing) {
                        Analytics.event(
                            "Edit PDF fail",
                            mapOf("error" to if (isNotAPdf) "not_a_pdf" else "io_error")
                        )
                    }

                    showFailure(
                        null,
                        uri,
                        formatString(R.string.failed_to_upload_s, name),
                        if (isNotAPdf) getTextResource(R.string.please_select_a_ttf_file).replace("TTF", "PDF")
                        else getTextResource(R.string.unable_to_read_selected_pdf),
                        FileAction.UPLOAD_OTHER
                    ) {
                    }
                    return@launchOnMain
                }

                // -3 is reported as an unsupported format, titled with the form designer's name.
                if (pages == -3) {
                    if (isEditing) {
                        Analytics.event("Edit PDF fail", mapOf("error" to "unsupported_xfa"))
                    }
                    failureWithTitle(
                        null,
                        uri,
                        "Adobe LiveCycle Forms Designer",
                        R.string.unsupported_file_format,
                        FileAction.CONTACT
                    )
                    return@launchOnMain
                }

                // A true result from the limit check ends processing here; flattening subclasses
                // skip the check.
                if (!shouldFlatten && exceedsPdfLimits(
                        isEditing,
                        pages,
                        uri,
                        file,
                        displayName,
                        notificationId
                    )
                ) return@launchOnMain

                // An unchanged file that was uploaded with the same settings is passed on as it is
                if (url != null && withContext(ioDispatcher) {
                        // Shortcut holds only if no modification time is stored, the stored
                        // flattened flag (default true) equals flatten, and the file was not
                        // stripped. Example: editing gives flatten true, so a URL with no
                        // flattened entry matches.
                        !prefs.contains("prefsKeyPdfModified_$url")
                                && prefs.getBoolean("prefsKeyPdfFlattenedForUrl_$url", true) == flatten
                                && !prefs.getBoolean("prefsKeyPdfStrippedForUrl_$url")
                    }
                ) {
                    onPdfProcessed(url, path, name, pages, intent, intent)
                    return@launchOnMain
                }

                // Flattening subclasses pass a local file on by its path, with no upload.
                if (url == null && shouldFlatten) {
                    onPdfProcessed(path, path, name, pages, intent, intent)
                    return@launchOnMain
                }

                // Flattening runs off the main thread; a null result means the file could not be
                // read and goes to the failure below.
                val flattenedPdfWithoutPassword = withContext(ioDispatcher) {
                    flattenPdf(file, password, flatten, forConversion, prefs)
                }

                if (flattenedPdfWithoutPassword != null) {
                    // url becomes reuploadedUrl, so a file that already has a URL replaces that
                    // upload.
                    uploadPdf(
                        intent,
                        flattenedPdfWithoutPassword,
                        path,
                        flatten,
                        forConversion,
                        url,
                        prefs
                    ) { newUrl -> onPdfProcessed(newUrl, path, name, pages, intent, null) }
                } else {
                    if (isEditing) {
                        Analytics.event("Edit PDF fail", mapOf("error" to "file_inaccessible"))
                    }
                    failureWithTitle(
                        null,
                        uri,
                        formatString(R.string.failed_to_upload_s, name),
                        R.string.unable_to_read_selected_pdf,
                        FileAction.UPLOAD_OTHER
                    )
                }
            }
            // The checks above run asynchronously, so handlePdf returns before they finish; the
            // return keeps the missing-file failure below from also firing.
            return
        }

        // Reached when the file is null, missing, or has an empty path; the failure is keyed by
        // the path.
        if (isEditing) {
            Analytics.event("Edit PDF fail", mapOf("error" to "waiting_for_parser"))
        }
        failureWithTitle(
            null,
            path,
            formatString(R.string.failed_to_upload_s, name),
            R.string.the_selected_file_seems_to_be_missing,
            FileAction.UPLOAD_OTHER
        )
    }

    companion object
}
