/*
 * Exports a project's PDF to another format, either on the server or, for some plain PDF exports,
 * by splitting it on the device, and then downloads or shares the result. Intents enter through
 * handleIntent, which loads the project's pages and passes to exportIntent; that uploads a local
 * raw PDF first when needed and then calls exportWithProject. exportWithProject reads the saved
 * download settings and launches a coroutine that splits locally, reuses a cached exported URL, or
 * asks the server to convert. startExportOrDownload then downloads the result, or restarts this
 * service on the exported file when the result must be split. The fields exportFormat,
 * needsConversion and uploading hold the current job's state and feed the overridden notification
 * and flattening properties.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dorderio.app.ServerConfig as Config
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.Support
import com.dorderio.core.util.normalizeUrl as cleanUrl
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isAdsUnlocked
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.oneSignalUserId as pushPlayerId
import com.dorderio.app.utilities.queueProgress as queueSizeText
import com.dorderio.app.utilities.splitPdf
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.formatString
import com.dorderio.core.base.loadLong
import com.dorderio.core.base.loadString
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.storeObject
import com.dorderio.core.base.storeString
import com.dorderio.core.base.storeTime
import com.dorderio.core.base.str
import com.dorderio.core.util.addAction
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.logException
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import java.io.File
import java.util.Arrays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONObject
import com.dorderio.core.base.downloadManager as getDownloadManager

/**
 * Service for one export job on top of PdfUploadService; the three command strings passed up are
 * this service's progress, success and failure commands.
 */
class PdfExportService : PdfUploadService(null, "cmdExportProgress", "cmdExportSuccess", "cmdExportFail") {
    companion object {
        /**
         * Builds the intent this service reads back in exportIntent and exportWithProject. The
         * format travels as its enum ordinal, so reordering ExportFormat constants changes the
         * meaning of intents already queued. downloadRequestId defaults to the format's endpoint
         * URL for the source URL, which is the same key exportWithProject uses when it saves the
         * download settings.
         */
        fun createIntent(
            context: Context,
            project: Project,
            url: String,
            name: String,
            format: ExportFormat,
            pages: IntArray,
            downloadRequestId: String = format.toEndpointUrl(url),
            splitWhenDone: Boolean = false
        ): Intent =
            AnkoInternals.createIntent(context, PdfExportService::class.java,
                "argProject" to project.cacheKey,
                "URL" to url,
                "NAME" to name,
                "FORMAT" to format.ordinal,
                "PAGES" to pages,
                "DOWNLOAD_REQUEST_ID" to downloadRequestId,
                "SPLIT_WHEN_DONE" to splitWhenDone,
                "item" to project.path
            )

        /**
         * Final step once the server has an exported file. With splitWhenDone, the exported file
         * is fed back into this service as a new PDF export whose splitWhenDone is false, so the
         * second pass downloads instead of looping. Otherwise the download starts.
         */
        fun startExportOrDownload(
            splitWhenDone: Boolean,
            service: PdfExportService,
            url: String,
            project: Project,
            name: String,
            pages: IntArray,
            downloadRequestId: String,
            intent: Intent,
            format: ExportFormat,
            zip: Boolean,
            zipUnzip: Boolean,
            exportedUrl: String
        ) {
            if (splitWhenDone) {
                // The notification for the source URL is closed here because the follow-up job
                // started below tracks the exported URL instead.
                service.hideNotification(url, true)

                val intentFileName = ExportFormat.PDF.toExportFileName(name, false)

                startServiceSafely(service, createIntent(service, project, exportedUrl, intentFileName, ExportFormat.PDF, pages, downloadRequestId))
            } else {
                // The file is named as an archive when the result is zipped, either because the
                // saved settings ask for it or because there are several pages to zip.
                service.startDownload(
                    intent, exportedUrl, format.toExportFileName(name, zip || zipUnzip), format.toEndpointUrl(url),
                    "${str(R.string.downloading_file)} ${str(R.string.check_your_notifications_for_requested_download)}" +
                            if (pages.size < 20) "" else "\n${str(R.string.this_may_take_a_while)}"
                )
            }
        }
    }

    /**
     * Shown as the display name and also passed to exceedsPdfLimits as the label for the
     * size-limit notice.
     */
    private val convertBiggerPdfLabel = "Convert bigger PDF"

    /**
     * Set before any work for a job starts; prefsKey, shouldFlatten and processingText all read
     * it.
     */
    var exportFormat: ExportFormat? = null

    override val prefsKey: String?
        get() = if (exportFormat?.pushResult == true) "prefsKeyConvertStatus" else super.prefsKey

    private var uploading = false

    /**
     * True when the project is a raw PDF; it is one of the conditions for shouldFlatten.
     */
    private var needsConversion = false

    override val shouldFlatten: Boolean
        get() = needsConversion && exportFormat?.isExportedWithAllPages == false && isAdsUnlocked && exportFormat == ExportFormat.PDF

    override val displayName: String
        get() = convertBiggerPdfLabel

    /**
     * Continues the export with the URL given here and the project stored in the intent.
     */
    override fun onPdfProcessed(
        url: String,
        path: String,
        name: String,
        startId: Int,
        intent: Intent,
        fileAction: Intent?
    ) {
        exportWithProject(intent, url, intent.projectFromIntent())
    }

    /**
     * "Uploading" while the source is being sent, otherwise the format's own operation text, or a
     * generic processing text when no format is set.
     */
    override val processingText: String
        get() =
            if (uploading) str(R.string.uploading) else exportFormat?.operationText ?: str(R.string.processing)

    /**
     * The base upload icon is shown while uploading, and the system download icon is shown during
     * conversion and download.
     */
    override val uploadIcon: Int
        get() = if (uploading) super.uploadIcon else android.R.drawable.stat_sys_download

    /**
     * Core of the export. When project is null nothing happens. When the project needs reloading
     * or has no pages, it loads them and calls itself again; a null result from loading ends in a
     * failure notification.
     */
    private fun exportWithProject(intent: Intent, url: String, project: Project?) {
        // Reset here because exportIntent may have set it for an upload that has now finished.
        uploading = false
        val name = intent.getStringExtra("NAME")!!

        if (project != null) {
            if (project.needsReload || project.pages.isEmpty()) {
                project.fillPages(this, false) { loadedProject ->
                    loadedProject?.let { project ->
                        exportWithProject(intent, url, project)
                    } ?: showFailure(
                        intent,
                        url,
                        text = formatString(R.string.failed_to_process_s, name)
                    )
                }
            } else {
                needsConversion = project.isRawPdf()

                val prefs = getUserPreferences()
                // Turns the ordinal written by createIntent back into the enum constant.
                val format = ExportFormat.values()[intent.getIntExtra("FORMAT", -1)]
                val pages = intent.getIntArrayExtra("PAGES")!!
                val downloadRequestId = intent.getStringExtra("DOWNLOAD_REQUEST_ID")!!
                // Splitting after export only applies to SMALL_PDF, so the flag is dropped for
                // every other format.
                val splitWhenDone = format == ExportFormat.SMALL_PDF && intent.getBooleanExtra("SPLIT_WHEN_DONE", false)
                val endpoint = format.endpointPath

                // Download settings saved under the request id; a missing value or "{}" means
                // there are none. Any other parse error is logged and treated as no settings.
                val downloadConfig = try {
                    val json = prefs.getString("prefsKeyShareAfterDownload_$downloadRequestId", null)
                    if (json != null && json != "{}") fromJson(json, OnDownloadTypeToken(), "") else null
                } catch (t: Throwable) {
                    // Cancellation is rethrown so a cancelled job stops and is not turned into a
                    // null config.
                    if (t is CancellationException) throw t
                    logException(6, t)
                    null
                }
                val shareToPackage = downloadConfig?.shareToPackage
                val zip = downloadConfig?.zip == true
                // Pages are zipped only when the settings did not already ask for zip and more
                // than one file will result. Example: a raw PDF with 3 pages in a per-page format
                // gives true, but false if the format exports all pages.
                val zipUnzip = !zip && when {
                    format.isExportedWithAllPages -> false
                    project.isRawPdf() -> (project.pages.size > 1 || project.printablePageCount > 1)
                    else -> pages.size > 1
                }

                // Sorts the intent's array in place, so every later use of pages, including the
                // reupload intent, sees ascending order. Example: [5, 2, 9] becomes [2, 5, 9].
                if (pages.size > 1)
                    Arrays.sort(pages)

                // Assigned before the coroutine reads shouldFlatten and before any notification
                // text is built.
                exportFormat = format

                // Shows an indeterminate progress notification while the coroutine below runs.
                showSuccess(url, name, indeterminate = true)

                // What to do once files arrive: share target, page list, output type, zip flags
                // and the print and intent options from the saved settings. JPG and PNG keep their
                // type and every other format is delivered as PDF.
                val onDownload = OnDownload(
                    project,
                    pages.toList(),
                    shareToPackage,
                    when (format) {
                        ExportFormat.JPG -> Format.JPG
                        ExportFormat.PNG -> Format.PNG
                        else -> Format.PDF
                    },
                    zip,
                    zipUnzip,
                    downloadConfig?.printOrder,
                    downloadConfig?.customIntentAction
                )

                Analytics.logEvent("Export PDF as $format", true, true)
                // The export runs on the UI scope. File checks and preference writes switch to
                // background dispatchers inside it.
                launchUiNow(scope) {
                    // Starts the conversion on the server, or reuploads the source when the server no longer has it
                    suspend fun export() {
                        // Checks that the server still has the source. Only status 200 starts a
                        // conversion; 403 on a raw PDF leads to a reupload, and any other status
                        // is a failure.
                        val status = ping(url, tag = "PDF export").second
                        if (status == 200) {
                            // Saves the download plan under the endpoint URL key before the
                            // request, keeping printOrder and customIntentAction from the settings
                            // read earlier.
                            prefs.storeObject(
                                "prefsKeyShareAfterDownload_" + format.toEndpointUrl(url),
                                OnDownload(
                                    project,
                                    pages.toList(),
                                    shareToPackage,
                                    when (format) {
                                        ExportFormat.JPG -> Format.JPG
                                        ExportFormat.PNG -> Format.PNG
                                        else -> Format.PDF
                                    },
                                    zip,
                                    zipUnzip,
                                    onDownload.printOrder,
                                    onDownload.customIntentAction
                                ),
                                null
                            )
                            val body = FormBody.Builder()
                            body.add("token", userToken)
                            body.add("hash", userHash)
                            body.add("user_id", userId())
                            body.add("environment", Config.environment)
                            body.add("user_type", if (isPremium) "premium" else "free")
                            // Formats with pushResult ask the server to push the outcome; the push
                            // player id is sent only for them, and only when it exists.
                            body.add("push", if (format.pushResult) "y" else "n")
                            body.add("should_zip", if (zipUnzip) "y" else "n")
                            body.add("pdf_file", url)
                            if (format.pushResult) {
                                pushPlayerId?.let { body.add("player_id", it) }
                            }
                            if (format == ExportFormat.JPG || format == ExportFormat.PNG)
                                body.add("image_type", format.extension)

                            // Posts the form to the format's endpoint on the configured server and
                            // handles the JSON reply on callback.
                            FirestarterK<JSONObject>(scope, format.endpointPath, body.build(), Config.serverUrl, true) { response ->
                                val result = response.result
                                // No result means the request failed, so the user gets the failure
                                // notification with the file name.
                                if (result == null) {
                                    showFailure(
                                        intent,
                                        url,
                                        text = formatString(R.string.failed_to_process_s, name)
                                    )
                                } else if (format.pushResult) {
                                    // A pushed result arrives later, so the file name is stored
                                    // under the source URL for when it does, and the notification
                                    // shows the queue position.
                                    prefs.storeString("prefsKeyNameForUrl_$url", name)
                                    // optInt gives 0 when queue_size is missing, and any other
                                    // error also becomes 0.
                                    val queueSize = try {
                                        result.optInt("queue_size")
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (t: Throwable) {
                                        0
                                    }
                                    val notificationId = NotificationService.notificationId(url)
                                    // Non-premium users get an upgrade action. The notification id
                                    // is used as the request code, so each URL has its own pending
                                    // intent.
                                    val upgradeIntent = if (isPremium) null else PendingIntent.getActivity(
                                        this@PdfExportService,
                                        notificationId,
                                        AnkoInternals.createIntent(
                                            this@PdfExportService, UpgradeActivity::class.java,
                                            "argReason" to "Convert faster",
                                            "item" to notificationId
                                        ),
                                        pendingIntentFlags()
                                    )
                                    updateNotification(url, queueSizeText(queueSize), formatString(R.string.processing_s, name)) { builder ->
                                        if (upgradeIntent != null)
                                            addAction(builder, R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                                    }
                                } else {
                                    val urls = result.optJSONArray("url")
                                    // The reply's "url" may be an array, in which case only its
                                    // first entry is used, or a plain string.
                                    val exportedUrl = if (urls != null) urls.getString(0) else result.getString("url")
                                    startExportOrDownload(
                                        splitWhenDone, this@PdfExportService, url, project, name, pages, downloadRequestId,
                                        intent, format, zip, zipUnzip, cleanUrl(exportedUrl)
                                    )
                                }
                            }
                            return
                        }

                        // Reached only when the ping did not return 200.
                        if (status != 403 || !project.isRawPdf()) {
                            showFailure(
                                intent,
                                url,
                                text = formatString(R.string.failed_to_process_s, name)
                            )
                            return
                        }

                        // The reupload path needs the local source file, so a missing file asks
                        // the user to upload again. The check runs on the IO dispatcher.
                        if (withContext(ioDispatcher) { !File(project.path).exists() }) {
                            failureWithTitle(
                                null,
                                url,
                                str(R.string.please_upload_the_file_again),
                                R.string.the_selected_file_seems_to_be_missing,
                                FileAction.UPLOAD_AGAIN
                            )
                        } else if (System.currentTimeMillis() - prefs.loadLong("prefsKeyLastReuploadForUrl_$url") < Config.cacheDuration) {
                            showFailure(
                                null,
                                url,
                                text = formatString(R.string.something_went_wrong_please_contact_s, AppInfo.supportEmail),
                                action = FileAction.CONTACT
                            )
                        } else {
                            // The time is stored before the reupload starts, so a repeated failure
                            // within the window hits the branch above.
                            prefs.storeTime("prefsKeyLastReuploadForUrl_$url")
                            // A SMALL_PDF export that should be split is handed over as SPLIT_PDF;
                            // every other case uses the action tied to this format.
                            val action = if (format != ExportFormat.SMALL_PDF || !splitWhenDone)
                                PdfConvertService.Action.values().first { it.exportFormat == format }
                            else
                                PdfConvertService.Action.SPLIT_PDF
                            val convertIntent = AnkoInternals.createIntent(this@PdfExportService, PdfConvertService::class.java,
                                "index" to action.ordinal,
                                "item" to url,
                                "argProject" to project.cacheKey,
                                "PAGES" to pages,
                                "zip" to zip,
                                "shrink" to (format == ExportFormat.SMALL_PDF),
                                "SHARE_TO_PACKAGE" to shareToPackage
                            )
                            // Marks the conversion intent as a reupload, and this service's
                            // notification is then closed because the conversion service takes
                            // over.
                            convertIntent.putExtra("REUPLOADING", true)
                            startServiceSafely(this@PdfExportService, convertIntent)
                            hideNotification(url, true)
                        }
                    }

                    val file = File(project.path)

                    // Local path: when flattening applies and the source file exists, the pages
                    // are split on the device with the password and flattening options from the
                    // intent, and no server is involved.
                    if (shouldFlatten && withContext(ioDispatcher) { file.exists() }) {
                        val splitFiles = splitPdf(
                            this@PdfExportService,
                            project,
                            pages,
                            format,
                            intent.getStringExtra("argNewPassword"),
                            intent.getBooleanExtra("argSetPassword", false),
                            intent.getBooleanExtra("argFlattenAnnotations", false),
                            intent.getBooleanExtra("argFlattenRedactions", false),
                            intent.getBooleanExtra("argFlattenForms", false)
                        )

                        // A null result from splitting means it failed; the user gets a failure
                        // with a contact action and the coroutine ends.
                        if (splitFiles == null) {
                            showFailure(
                                intent,
                                url,
                                text = formatString(R.string.failed_to_process_s, name),
                                action = FileAction.CONTACT
                            )
                            return@launchUiNow
                        }

                        // Without a share target, each split file is registered as a completed
                        // download with the format's MIME type. This runs on the default
                        // dispatcher.
                        if (onDownload.shareToPackage == null) {
                            withContext(defaultDispatcher) {
                                val downloadManager = getDownloadManager(this@PdfExportService)

                                for (splitFile in splitFiles) {
                                    OnDownload.addCompletedDownload(
                                        downloadManager,
                                        splitFile,
                                        title = format.operationText,
                                        mime = format.extension.mimeTypeOf!!
                                    )
                                }
                            }
                        }

                        hideNotification(url, true)

                        // Delivers the split files through the download plan. The last argument is
                        // null for a raw PDF and 0 otherwise.
                        onDownload.execute(
                            this@PdfExportService,
                            project.path,
                            url,
                            downloadRequestId,
                            prefs,
                            List(splitFiles.size) { splitFiles[it].path },
                            if (project.isRawPdf()) null else 0L
                        )

                        // The saved settings for this request are removed once the local export is
                        // delivered, so they are not applied to a later request with the same id.
                        withContext(ioDispatcher) {
                            prefs.removeKey("prefsKeyShareAfterDownload_$downloadRequestId")
                        }
                        return@launchUiNow
                    }

                    // Server path: stops when the larger of the printable page count and the
                    // loaded page count, or the file itself, is over the limits. exceedsPdfLimits
                    // handles the notice.
                    if (exceedsPdfLimits(
                            false,
                            Math.max(project.printablePageCount, project.pages.size),
                            url,
                            file,
                            convertBiggerPdfLabel,
                            NotificationService.notificationId(url)
                        )
                    ) return@launchUiNow

                    // Stores the download plan under the endpoint URL key so the downloaded result
                    // can be matched to it.
                    prefs.storeObject("prefsKeyShareAfterDownload_" + format.toEndpointUrl(url), onDownload, null)

                    // A recent export of the same source and endpoint is reused
                    val exportedUrl = cleanUrl(prefs.loadString("prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(url, endpoint)))
                    // Reuses the cached URL when one exists and the last conversion for this
                    // source and endpoint was within Config.cacheDuration.
                    if (exportedUrl.isNotEmpty() &&
                        System.currentTimeMillis() - prefs.loadLong("prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(url, endpoint)) < Config.cacheDuration
                    ) {
                        startExportOrDownload(
                            splitWhenDone, this@PdfExportService, url, project, name, pages, downloadRequestId,
                            intent, format, zip, zipUnzip, exportedUrl
                        )
                        return@launchUiNow
                    }

                    // Nothing is cached, so conversion starts on the server.
                    if (exportedUrl.isEmpty()) {
                        export()
                        return@launchUiNow
                    }

                    // An expired cache entry is checked again. Any status except 403 reuses the
                    // URL, and 403 means it is gone and the source is converted again.
                    if (ping(exportedUrl, tag = "PDF export").second != 403)
                        startExportOrDownload(
                            splitWhenDone, this@PdfExportService, url, project, name, pages, downloadRequestId,
                            intent, format, zip, zipUnzip, exportedUrl
                        )
                    else
                        export()
                }
            }
        }
    }

    /**
     * Entry point for each intent. Intents with no project are ignored. Pages are loaded first
     * when the project has none, and a failed load shows a download failure.
     */
    override fun handleIntent(intent: Intent) {
        intent.projectFromIntent()?.let { project ->
            if (project.pages.isEmpty()) {
                project.fillPages(this, false) { loadedProject ->
                    loadedProject?.let { project ->
                        exportIntent(intent, project)
                    } ?: showFailure(
                        intent,
                        toString(),
                        text = formatString(R.string.failed_to_download_s, project.title)
                    )
                }
            } else {
                exportIntent(intent, project)
            }
        }
    }

    private fun exportIntent(intent: Intent, project: Project) {
        // An unknown or missing format ordinal ends the job here without any notification.
        ExportFormat.values().getOrNull(intent.getIntExtra("FORMAT", -1))?.let { exportFormat ->
            this.exportFormat = exportFormat

            val prefs = getUserPreferences()
            // exportFormat and needsConversion must be set before shouldFlatten is read below.
            needsConversion = project.isRawPdf()

            val url = intent.getStringExtra("URL")!!
            val pages = intent.getIntArrayExtra("PAGES")!!

            if (pages.size > 1)
                Arrays.sort(pages)

            // Any format other than PDF is uploaded for conversion.
            val forConversion = ExportFormat.values()[intent.getIntExtra("FORMAT", -1)] != ExportFormat.PDF

            // A raw PDF with no URL, or whose URL is just its local path, has to be uploaded
            // first, unless it will be split locally.
            if (!shouldFlatten && project.isRawPdf() && (url.isEmpty() || url == project.path)) {
                uploading = true

                // Works on a copy, so removing a web URL "item" extra does not change the original
                // intent.
                Intent(intent).let { newIntent ->
                    newIntent.getStringExtra("item")?.let { item ->
                        if (item.isWebUrl)
                            newIntent.removeExtra("item")
                    }

                    newIntent.getFile { file ->
                        uploadPdf(
                            newIntent,
                            file,
                            project.path,
                            false,
                            forConversion,
                            if (url.isNotEmpty() && url != project.path) url else null,
                            prefs
                        ) { newUrl ->
                            exportWithProject(newIntent, newUrl, Project.createFromUrl(newUrl, prefs))
                        }
                    }
                }

                return@let
            }

            // An empty URL falls back to the project's local path.
            exportWithProject(intent, url.ifEmpty { project.path }, project)
        }
    }
}
