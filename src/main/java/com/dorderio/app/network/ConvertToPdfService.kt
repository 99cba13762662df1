/*
 * Converts JPG, PNG, Word, PowerPoint and AI files to PDF on a server, and shows the progress,
 * result or failure as notifications. handleIntent picks a Format from the intent's index, works
 * out the source path and display name, and checks the file size in the background when usage
 * limits apply. It then either downloads an already-converted PDF, rejects an oversized file, or
 * uploads the source and hands the resulting URL to handleUploaded. handleUploaded posts a form to
 * the format's endpoint and maps the response code to a processing, upgrade, unsupported-format or
 * failure notification. Shared preferences link each URL to its name, its source path and its
 * finished PDF path.
 */
package com.dorderio.app.network

import com.dorderio.core.util.TemporaryFileNameFilter
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.formatString
import com.dorderio.core.base.quantityString
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.enqueueDownload
import com.dorderio.app.utilities.hasUsageLimits
import com.dorderio.app.utilities.hash
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.playerId
import com.dorderio.app.utilities.token
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.userPrefsEditor
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.log
import com.dorderio.core.util.logError
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.lowercaseName
import org.jetbrains.anko.doAsync as runInBackground
import com.dorderio.presentations.R
import okhttp3.FormBody as FormRequestBody
import java.io.IOException
import java.net.URL
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import com.dorderio.core.base.putPref
import com.dorderio.app.utilities.queueProgress
import com.dorderio.core.base.removePref
import com.dorderio.core.base.stringPref

/**
 * This service expects the following extras in the given [Intent]:
 * - index: the index of a [Format]
 * - Optionally, item: the web URL of some file appropriate for the given [format]
 * - Optionally, text: the name to show for the file
 * - Optionally, already_converted: whether [item] already points to the converted PDF
 */
class ConvertToPdfService : FileUploadService("prefsKeyConvertStatus", "cmdPdfConvertProgress", "cmdPdfConvertSuccess", "cmdPdfConvertFail") {

    /**
     * The notification title is the same text as the progress title, so both change together once
     * format is set.
     */
    override val title: String
        get() = progressTitle

    val subject: String
        get() = format.name

    /**
     * Formatting reads format, which is a lateinit. If anything throws, for example before
     * handleIntent has set it, the title falls back to the parent's text.
     */
    override val progressTitle: String
        get() = try {
            formatString(R.string.convert_s1_to_s2, format.name, "PDF")
        } catch (e: Throwable) {
            super.progressTitle
        }

    /**
     * Always false for this service, whatever the intent holds.
     */
    val allowsRetry: Boolean
        get() = false

    /**
     * Each option pairs a server endpoint with the form field that carries the source URL;
     * mimeType is exposed to the JVM as mimeTypeValue.
     */
    enum class Format(private val endpoint: String, private val urlField: String, @get:JvmName("mimeTypeValue") val mimeType: String) : com.dorderio.app.model.ConversionOption {

        /**
         * Both image types share one endpoint and field and differ only in MIME type; DOC/DOCX and
         * PPT/PPTX are paired the same way.
         */
        JPG("imagetopdf", "image_file", "image/jpeg"),
        PNG("imagetopdf", "image_file", "image/png"),
        DOC("wordtopdf", "doc_file", "application/msword"),
        DOCX("wordtopdf", "doc_file", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        PPT("pptxtopdf", "pptx_file", "application/vnd.ms-powerpoint"),
        PPTX("pptxtopdf", "pptx_file", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        AI("aitopdf", "ai_file", "application/postscript");

        /**
         * Plain accessors for the private constructor values; endpoint() and getEndpoint() return
         * the same string.
         */
        fun getEndpoint() = endpoint
        fun getUrlField() = urlField
        fun getMimeType() = mimeType
        fun endpoint() = endpoint

        /** The conversion runs on the server, so a local file is uploaded first (see handleIntent). */
        val needsUpload: Boolean get() = endpoint.isNotEmpty()

        /** Images are converted to PDF without a paid plan; documents need one. */
        val free: Boolean get() = mimeType.startsWith("image")
    }

    /**
     * Set only in handleIntent from the intent's index, and read by the title, conversionName and
     * handleUploaded afterwards.
     */
    private lateinit var format: Format

    /**
     * Returns null until a valid index has been handled, so callers can tell that no conversion
     * has started.
     */
    override val conversionName: String? get() = if (::format.isInitialized) format.name else null

    /**
     * The index extra picks the Format by ordinal. Without it (-1), nothing is converted and the
     * notification is hidden.
     */
    override fun handleIntent(intent: Intent) {
        val index = intent.getIntExtra("index", -1)

        if (index > -1) {
            format = Format.values()[index]

            intent.getFile { file ->
                val item = intent.getStringExtra("item")?.takeIf { it.isWebUrl }
                // The local file's path wins over the item URL; with neither, the path is empty.
                val srcPath = file?.path ?: item ?: ""
                // An explicit text extra names the file. Otherwise the URL or the file's name is
                // used, and format.name is the last fallback, also when the text extra is null.
                val srcName = when {
                    intent.hasExtra("text") -> intent.getStringExtra("text")
                    item != null && file == null -> item.substringAfterLast('/', "").substring(1).substringBefore('?', "").removeSuffix("?")
                    file != null -> file.name.let {
                        // Temporary captures named temp_<UUID>.jpg or .png are swapped for the
                        // format name.
                        if (!TemporaryFileNameFilter(it))
                            it
                        else
                            format.name // Default to a friendlier name than temp_<UUID>.jpg
                    }
                    else -> format.name
                } ?: format.name
                // Notifications are keyed by the item URL when there is one, else by the local
                // path. The same key must be used to update or hide them later.
                hideNotification(item ?: srcPath, false)
                showProgress(item ?: srcPath, formatString(R.string.trying_to_read_s, srcName))

                runInBackground {
                    // Size is checked only for accounts with usage limits and only when there is
                    // something to convert. An already-converted item URL is downloaded, not
                    // uploaded, so it skips the check.
                    val alreadyConverted = intent.getBooleanExtra("already_converted", false)
                    val limitBytes = if ((item == null || !alreadyConverted) && hasUsageLimits)
                        // A local file's length is read directly. For a URL, a connection is
                        // opened just to read the Content-Length header, which is -1 when the
                        // server omits it, and -1 never exceeds the limit.
                        file?.length() ?: item?.let {
                            val url = URL(item)
                            try {
                                with(url.openConnection()) {
                                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        contentLengthLong
                                    else
                                        contentLength.toLong())
                                }
                            } catch (e: IOException) {
                                logWarning(e)

                                uiThread {
                                    it.showFailure(intent, srcPath, formatString(R.string.failed_to_process_s, srcName))
                                }

                                // Returning from the background block skips the uiThread step
                                // below, so a failed size check never goes on to upload.
                                return@runInBackground
                            } catch (e: Throwable) {
                                logError(e)

                                uiThread {
                                    it.showFailure(intent, srcPath, formatString(R.string.failed_to_process_s, srcName))
                                }

                                return@runInBackground
                            }
                        }
                    else
                        null

                    // Everything after the size check runs on the main thread, where notifications
                    // and preferences are updated.
                    uiThread {
                        log("Handling file $srcPath ($srcName)")

                        if (item != null && alreadyConverted) {
                            // A null result means the download could not be queued.
                            val pdfFile = it.enqueueDownload(item, srcName)

                            if (pdfFile == null) {
                                // The retry intent sets already_converted to true, so a retry goes
                                // straight to the download branch.
                                it.showFailure(it.intentFor<ConvertToPdfService>("index" to format.ordinal, "item" to item, "text" to srcName, "already_converted" to true), item, formatString(R.string.failed_to_download_s, srcName))
                            } else {
                                // If a stored PDF path exists and is not a plain integer (42 or -1
                                // don't count, a file path does), the file is already ready. It is
                                // announced again and nothing is re-stored.
                                if (userPrefs().contains("prefsKeyPdfFilePathForUrl_$item") && !userPrefs().stringPref("prefsKeyPdfFilePathForUrl_$item").matches(Regex("-?[\\d]+"))) {
                                    FileNotificationService.notifyFileReady(item, srcName, isDocument = !format.getMimeType().startsWith("image"))
                                    it.hideNotification(item, true)

                                    return@uiThread
                                }

                                // notify = false sends the success broadcast without a
                                // notification of its own; notifyFileReady below supplies one.
                                it.broadcastStatus("cmdPdfConvertSuccess", notify = false)

                                // The name and PDF location are written synchronously with commit,
                                // so they are in place before the ready notification can be
                                // tapped.
                                with(userPrefsEditor()) {
                                    putString("prefsKeyNameForUrl_$item", srcName)
                                    putString("prefsKeyPdfFilePathForUrl_$item", pdfFile.toString())
                                    commit()
                                }

                                FileNotificationService.notifyFileReady(item, srcName, isDocument = !format.getMimeType().startsWith("image"))
                                it.hideNotification(item, true)
                            }
                        } else if (limitBytes != null && limitBytes > 20 * 1024 * 1024) {
                            // The PendingIntent request code comes from the source path, so each
                            // file gets its own upgrade intent. FLAG_UPDATE_CURRENT replaces the
                            // extras of an existing one.
                            val id = NotificationService.notificationId(srcPath)
                            it.showFailure(null, srcPath, formatString(R.string.upgrade_for_files_bigger_than_d_mb, 20), formatString(R.string.s_mb_file_exceeds_limit, formatDecimal(limitBytes / 1024f / 1024f)), FileAction.UPGRADE, PendingIntent.getActivity(it, id, it.intentFor<UpgradeActivity>("argReason" to "Convert bigger file", "item" to id), PendingIntent.FLAG_UPDATE_CURRENT))
                        } else {
                            // A web URL with no local file is passed to the server as it is; a
                            // local file is uploaded first, and the uploaded URL is used instead.
                            if (item != null && file == null) {
                                userPrefs().putPref("prefsKeyNameForUrl_$item", srcName)
                                it.handleUploaded(intent, item, srcName, item)
                            } else {
                                it.uploadAndThen(intent, file, srcPath, srcName, format.lowercaseName, "pdf") { uploadedUrl ->
                                    it.handleUploaded(intent, uploadedUrl, srcName, srcPath)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Logged instead of thrown; the notification keyed by this service's toString() is
            // then hidden.
            logError(IllegalStateException("No format passed to ConvertToPdfService"))
            hideNotification(toString(), true)
        }
    }

    /**
     * Sends the conversion request for a URL the server can fetch. The completion handler picks
     * the notification from the HTTP status.
     */
    private fun handleUploaded(intent: Intent, url: String, srcName: String, srcPath: String) {
        // The URL is the notification key here, replacing the local path used before the upload.
        val id = url

        showProgress(id, srcName)

        with(FormRequestBody.Builder()) {
            add("token", token)
            add("hash", hash)
            add("user_id", userId())
            add("environment", ServerConfig.environment)
            add("user_type", if (isPremium) "premium" else "free")
            add("push", "y")
            // The field name depends on the format; for example, DOCX sends the URL as doc_file to
            // wordtopdf.
            add(format.getUrlField(), url)
            playerId?.let { playerId -> add("player_id", playerId) }
            if (hasUsageLimits)
                // Limited accounts are capped at 30 pages, the same number shown in the 412
                // upgrade message below.
                add("max_pages", 30.toString())

            Analytics.logEvent("Convert $format to PDF")
            FirestarterK<Any>(
                scope,
                format.getEndpoint(),
                build(),
                ServerConfig.apiUrl,
                true,
                retry = true,
                completion = { response ->
                    if (matchesPendingUri(url)) {
                        userPrefs().removePref("prefsKeyUrlForPath_$srcPath")
                        userPrefs().removePref("prefsKeyNameForUrl_$url")
                        userPrefs().contains("prefsKeyPdfFilePathForUrl_$url")
                    } else {
                        if (response.code == 200 && response.body != null) {
                            // A missing queue_size reads as 0. A body that is not a JSONObject
                            // gives -1, which hides the upgrade offer below.
                            val queueSize = try {
                                (response.body as JSONObject).optInt("queue_size")
                            } catch (ignored: Throwable) {
                                -1
                            }

                            val upgradeId = NotificationService.notificationId(url)
                            // Only non-premium users with a known queue position get the "convert
                            // faster" upgrade action.
                            val upgradeIntent = if (!isPremium && queueSize >= 0) PendingIntent.getActivity(this@ConvertToPdfService, upgradeId, this@ConvertToPdfService.intentFor<UpgradeActivity>("argReason" to "Convert faster", "item" to upgradeId), PendingIntent.FLAG_UPDATE_CURRENT) else null
                            // The notification stays ongoing because the server's finished result
                            // arrives separately, after the push requested with push=y.
                            showProcessing(id, queueProgress(queueSize), formatString(R.string.processing_s, srcName), if (upgradeIntent != null) FileAction.UPGRADE_PROCESSING else null, upgradeIntent, ongoing = true) {
                                if (upgradeIntent != null) {
                                    it.addNotificationAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                                }
                                // The path-to-URL link is dropped once processing is confirmed;
                                // the name stays for when the result arrives.
                                userPrefs().removePref("prefsKeyUrlForPath_$srcPath")
                            }
                        } else if (response.code == 412 && response.body != null) {
                            // The upgrade intent here is keyed by the source path, not the URL,
                            // and shadows the outer id inside this branch.
                            val id = NotificationService.notificationId(srcPath)
                            showFailure(
                                null,
                                url,
                                formatString(R.string.upgrade_for_files_with_more_than_d_pages, 30),
                                quantityString(R.plurals.p_page_limit, (response.body as JSONObject).getInt("pages")),
                                FileAction.UPGRADE,
                                PendingIntent.getActivity(this@ConvertToPdfService, id, this@ConvertToPdfService.intentFor<UpgradeActivity>("argReason" to "Convert bigger file", "item" to id), PendingIntent.FLAG_UPDATE_CURRENT)
                            ) {
                                userPrefs().removePref("prefsKeyUrlForPath_$srcPath")
                                userPrefs().removePref("prefsKeyNameForUrl_$url")
                                userPrefs().contains("prefsKeyPdfFilePathForUrl_$url")
                            }
                        } else if (response.code == 415) {
                            // A 415 status means the server rejected the file type; the action
                            // offers to upload a different file.
                            showError(null, url, formatString(R.string.failed_to_upload_s, srcName), R.string.unsupported_file_format, FileAction.UPLOAD_OTHER) {
                                userPrefs().removePref("prefsKeyUrlForPath_$srcPath")
                                userPrefs().removePref("prefsKeyNameForUrl_$url")
                                userPrefs().contains("prefsKeyPdfFilePathForUrl_$url")
                            }
                        } else {
                            // For any other status, the original intent is kept so the failure can
                            // be retried. Only the stored name is removed, and the path link is
                            // left in place.
                            showFailure(intent, url) {
                                userPrefs().removePref("prefsKeyNameForUrl_$url")
                            }
                        }
                    }
                }
            )
        }
    }
}
