/*
 * Base service for file jobs that shows Android notifications for progress, processing, success
 * and failure, and mirrors each state to the screens as an Event carrying a ConversionStatus. The
 * constructor keys name the event for each state, and a null key turns off that event. Every
 * status event goes through postNotification, which fills in the conversion name and, when the
 * user is not logged in or is offline, also stores or clears the status in the user preferences.
 * The companion posts download notices without needing a service instance. exceedsPdfLimits checks
 * page and size limits before a file is processed and reports any breach as a failure with a split
 * or upgrade action.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent

import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canAccessPdf
import com.dorderio.app.utilities.sizeInMb as getFileSize
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.launchDownloadTask
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getString
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.addAction
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R

import java.io.File

import kotlin.math.roundToLong

import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals

/**
 * prefsKey is the preference key that holds the status while the user is logged out or offline;
 * progressKey, successKey and failureKey are the event names for each state, and a null value
 * skips that event.
 */
abstract class FileNotificationService(
    open val prefsKey: String?,
    open val progressKey: String?,
    val successKey: String?,
    open val failureKey: String?,
) : NotificationService() {

    /**
     * Each notice is posted as an Event right away with postDelayed(0), so it reaches listeners
     * without a FileNotificationService instance.
     */
    companion object {
        /** The download notices below (showDownloadProgress, showDownloadFailure), as callers reach them. */
        val downloadNotifications: Companion get() = this

        /** Shows the failure notification of [service] for [uri]. */
        fun notifyFailure(service: FileNotificationService, intent: Intent?, uri: String, text: String) =
            service.notifyFailure(intent, uri, text)

        /**
         * The default statusHeading adds a third line only when longRunning is true, so a caller
         * that passes its own statusHeading also loses that line; requestId defaults to url, so
         * one download per url shares one id.
         */
        fun showDownloadProgress(
            url: String,
            name: String,
            requestId: String = url,
            event: String = "cmdFileDownloadProgress",
            longRunning: Boolean = false,
            statusHeading: String = "${getString(R.string.downloading_file)} ${getString(R.string.check_your_notifications_for_requested_download)}${if (longRunning) "\n${getString(R.string.this_may_take_a_while)}" else ""}",
        ) {
            // The message puts the file name on the first line and the heading below it, e.g.
            // "report.pdf\n<downloading text> <check notifications text>".
            Event(
                event,
                ConversionStatus(
                    event,
                    url,
                    requestId.id,
                    0,
                    true,
                    false,
                    "$name\n$statusHeading"
                )
            ).postDelayed(0)
        }


        /**
         * Tells the screens that the converted file [name] of [url] is ready: a finished status
         * whose action edits a PDF made from a document ([isDocument]) and opens one made from an
         * image.
         */
        fun notifyFileReady(url: String, name: String, isDocument: Boolean) {
            // The id here comes from NotificationService.notificationId(url), while the progress
            // and failure notices derive theirs from requestId.
            Event(
                "cmdFileDownloaded",
                ConversionStatus(
                    command = "cmdFileDownloaded",
                    url = url,
                    notificationId = NotificationService.notificationId(url),
                    progress = 100,
                    finished = true,
                    message = "${getString(R.string.finished)}\n$name",
                    fileAction = if (isDocument) FileAction.EDIT else FileAction.OPEN
                )
            ).postDelayed(0)
        }

        /**
         * Failure notice built from the same requestId-based id argument as showDownloadProgress,
         * with progress 0 and the localized "failed to download" text for name.
         */
        fun showDownloadFailure(url: String, name: String, requestId: String) {
            Event(
                "cmdFileDownloadFail",
                ConversionStatus(
                    "cmdFileDownloadFail",
                    url,
                    requestId.id,
                    0,
                    true,
                    false,
                    getString(R.string.failed_to_download_s, name)
                )
            ).postDelayed(0)
        }
    }

    /**
     * Sent as the heading of the failure, processing and success statuses; subclasses override it,
     * and null here means no heading.
     */
    open val heading: String?
        get() = null

    /**
     * Routes the base class's progress updates through buildNotification so that subclass
     * overrides apply, using its defaults manual = !complete and immutable = false.
     */
    final override fun updateProgressNotification(
        uri: String,
        text: String,
        progress: Int,
        longRunning: Boolean,
        complete: Boolean,
        notificationBuilder: NotificationCompat.Builder,
        post: Boolean
    ): NotificationCompat.Builder {
        return buildNotification(
            text = text,
            progress = progress,
            longRunning = longRunning,
            complete = complete,
            notificationBuilder = notificationBuilder,
            post = post,
            uri = uri
        )
    }

    /**
     * Builds and posts the progress notification and then reports the same progress to the screens
     * under progressKey. With the default manual = !complete, the status is sent only while the
     * job is incomplete: complete = true leaves manual false and skips it, unless the caller
     * passes manual = true.
     */
    open fun buildNotification(
        uri: String,
        text: String,
        progress: Int = 100,
        longRunning: Boolean = false,
        complete: Boolean = false,
        manual: Boolean = !complete,
        immutable: Boolean = false,
        playAudio: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = NotificationBuilder(),
        post: Boolean = true,
    ): NotificationCompat.Builder {
        // The cancel button is added before the super call, so it is part of the builder that the
        // super call posts; it is skipped when playAudio is set or when there is no cancelIntent.
        if (immutable && !playAudio) {
            this.cancelIntent?.let { cancelIntent ->
                notificationBuilder.addAction(
                    R.drawable.ic_close_24dp,
                    android.R.string.cancel,
                    cancelIntent
                )
            }
        }

        // Calls the NotificationService version directly; calling this class's
        // updateProgressNotification would loop back into buildNotification.
        super.updateProgressNotification(
            uri,
            text,
            progress,
            longRunning,
            complete,
            notificationBuilder,
            post
        )

        // progressKey is open, so the let takes a local copy rather than reading the property
        // twice.
        if (manual || !complete) progressKey?.let {
            // The status is sticky only when manual, and post = false stops it from being sent.
            // FileAction.CANCEL is attached only for immutable jobs, matching the cancel button
            // added above.
            postNotification(
                it,
                ConversionStatus(
                    it,
                    uri,
                    uri.id,
                    progress,
                    longRunning,
                    false,
                    "$text\n$notificationText",
                    if (immutable) FileAction.CANCEL else null
                ),
                null,
                manual,
                post
            )
        }

        return notificationBuilder
    }

    /**
     * Returns whether isProcessing(uri) is true after the cancel steps. When the uri is
     * processing, the stored failure status is cleared and a local source file is offered for
     * deletion from the temp folder.
     */
    open fun cancelUpload(uri: String): Boolean {
        if (isProcessing(uri)) {
            Logger2.d("Cancelled ${uri.hideUrl()}")
            failureKey?.let { postNotification(it, null) }

            // Any uri that does not start with http is treated as a local path and passed to
            // deleteIfInTempFolder together with the cache directory path.
            if (!uri.startsWithHttp())
                File(uri).deleteIfInTempFolder(com.dorderio.core.base.cacheDir.path)
        }

        // isProcessing is checked again here; its result decides whether the notification is
        // hidden and is also the return value.
        val cancelled = isProcessing(uri)
        if (cancelled) {
            // Nothing is being processed anymore, so drop whatever is still queued
            if (currentNotificationId == null) intentQueue.clear()
            // Hides the notification of uri; the second argument is true.
            hideNotification(uri, true)
        }
        return cancelled
    }

    /**
     * The default text uses the name stored under "prefsKeyNameForUrl_<uri>" for http uris and the
     * file name for local paths. The method shows the notification first and then posts the
     * failure status with progress 100.
     */
    open fun showFailure(
        intent: Intent?,
        uri: String,
        text: String = com.dorderio.core.base.getString(
            R.string.failed_to_upload_s,
            if (uri.startsWithHttp()) Prefs.getString(getUserPreferences(), "prefsKeyNameForUrl_$uri") else File(uri).name
        ),
        detail: String? = null,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null,
        modifier: (NotificationCompat.Builder.(NotificationCompat.Builder) -> Unit)? = null
    ) {
        // Turns the receiver-style modifier into a plain builder callback that passes the builder
        // as both receiver and argument.
        showFailureNotification(uri, text, detail, intent, detailIntent, modify = modifier?.let { m -> { builder -> builder.m(builder) } })

        // The action falls back to RETRY only when an intent is given. For example, action = null
        // with a retry intent gives RETRY, and both null give no action. The intent is sent along
        // so a screen can start the retry.
        failureKey?.let {
            postNotification(
                it, ConversionStatus(
                    it,
                    uri,
                    uri.id,
                    100,
                    false,
                    false,
                    "$text${detail?.let { "\n$it" } ?: ""}",
                    action ?: if (intent != null) FileAction.RETRY else null,
                    heading = heading
                ),
                intent
            )
        }
    }

    /**
     * Same as showFailure, but resolves detailRes to a string first and takes no modifier.
     */
    fun showFailureWithDetailRes(
        intent: Intent?,
        uri: String,
        text: String = com.dorderio.core.base.getString(
            R.string.failed_to_upload_s,
            if (uri.startsWithHttp()) Prefs.getString(getUserPreferences(), "prefsKeyNameForUrl_$uri") else File(uri).name
        ),
        @StringRes detailRes: Int,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null,
    ) = showFailure(intent, uri, text, com.dorderio.core.base.getString(detailRes), action, detailIntent)

    // Other names callers give the failure notification above.

    fun notifyFailure(
        intent: Intent?,
        uri: String,
        text: String,
        detail: String? = null,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null,
        buildNotification: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showFailure(intent, uri, text, detail, action, detailIntent, buildNotification?.let { b -> { b(it) } })

    /**
     * Passes every argument unchanged to showFailureWithDetailRes, like notifyFailureWithRetry
     * below.
     */
    fun failureWithTitle(
        intent: Intent?,
        uri: String,
        text: String,
        @StringRes detailRes: Int,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null
    ) = showFailureWithDetailRes(intent, uri, text, detailRes, action, detailIntent)

    fun notifyFailureWithRetry(
        intent: Intent?,
        uri: String,
        text: String,
        @StringRes detailRes: Int,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null
    ) = showFailureWithDetailRes(intent, uri, text, detailRes, action, detailIntent)

    /**
     * Uses showFailure's default "failed to upload" text, with no detail and no action unless
     * intent is non-null, in which case the action is RETRY.
     */
    fun showError(intent: Intent?, uri: String) = showFailure(intent, uri)

    /** A finished item's notification with [text], opening [contentIntent]; [modify] adds its actions. */
    fun showAction(
        id: String,
        text: String,
        contentIntent: PendingIntent?,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showSuccessNotification(id, text, contentIntent, modify = modify)

    fun showError(
        intent: Intent?,
        uri: String,
        text: String,
        detail: String?,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null
    ) = showFailure(intent, uri, text, detail, action, detailIntent)

    /**
     * Resolves detailRes to a string and passes the receiver-style modifier through unchanged.
     */
    fun showError(
        intent: Intent?,
        uri: String,
        text: String,
        @StringRes detailRes: Int,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null,
        modifier: (NotificationCompat.Builder.(NotificationCompat.Builder) -> Unit)? = null
    ) = showFailure(intent, uri, text, com.dorderio.core.base.getString(detailRes), action, detailIntent, modifier)

    /** The notification of [uri] while the server processes it ([showProcessing] without an action or tap). */
    fun updateNotification(uri: String, text: String, detail: String?, modifier: ((NotificationCompat.Builder) -> Unit)? = null) =
        showProcessing(uri, text, detail, null, null, modifier = modifier)

    /** Adds the action [titleRes] with [icon] opening [intent] to [builder]. */
    fun addAction(builder: NotificationCompat.Builder, icon: Int, titleRes: Int, intent: PendingIntent): NotificationCompat.Builder =
        builder.addAction(icon, titleRes, intent)

    /**
     * The notification of [uri] while the server processes it: [text] (e.g. the place in the
     * queue) under the title [detail], with an unknown progress; [action] is what the user can do
     * meanwhile (told to listeners with the status), [detailIntent] opens on a tap, [ongoing] keeps
     * it from being swiped away and [modifier] adds its actions.
     */
    fun showProcessing(
        uri: String,
        text: String,
        detail: String?,
        action: FileAction?,
        detailIntent: PendingIntent?,
        ongoing: Boolean = false,
        modifier: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        // Uses an indeterminate bar (max 100, indeterminate = true); the title falls back to the
        // service title when detail is null.
        val notificationBuilder = NotificationBuilder()
            .setProgress(100, 0, true)
            .setContentText(text)
            .setOngoing(ongoing)
            .setContentTitle(detail ?: title)
        if (detailIntent != null)
            notificationBuilder.setContentIntent(detailIntent)
        // The modifier runs last, so it can override any value set above.
        modifier?.invoke(notificationBuilder)

        // Shown as a progress notification, unlike the success and failure paths.
        showNotification(uri, notificationBuilder, isProgress = true)

        // Progress 0 with the same "text\ndetail" message format used by the failure and success
        // statuses.
        progressKey?.let {
            postNotification(
                it,
                ConversionStatus(it, uri, uri.id, 0, true, false, "$text${detail?.let { "\n$it" } ?: ""}", action, heading = heading)
            )
        }
    }

    /**
     * Tells the screens [event] without a status: with [notify] as a sticky status change (the
     * stored status is cleared, a screen that opens later still hears it), else as a one-off event.
     */
    fun broadcastStatus(event: String, notify: Boolean = true) {
        if (notify)
            postNotification(event, null)
        else
            Event(event).postDelayed(0)
    }

    /** The name of the conversion this service runs now (see [ConversionStatus.exportFormat]), null for other jobs. */
    open val conversionName: String? get() = null

    /**
     * The single point for status events. It fills in the export format, mirrors the status to the
     * preferences only for logged-out or offline users, and then posts a sticky Event unless
     * sticky is false.
     */
    fun postNotification(event: String, status: ConversionStatus?, intent: Intent? = null, sticky: Boolean = true, post: Boolean = true) {
        // The status object is modified even when post is false, so callers see the conversion
        // name set on their instance.
        if (status != null && status.exportFormat == null)
            status.exportFormat = conversionName

        // Returning here skips both the preference write and the event.
        if (!post) return
        Logger2.d("About to post $status")

        // prefsKey is an open property and cannot be smart-cast, which is why it is read with !!
        // inside this branch.
        if (prefsKey != null && (isNotLoggedIn() || isOfflineMode())) {
            if (status != null) {
                val sp = getUserPreferences()
                Prefs.putJson(sp, prefsKey!!, status, null)
            } else {
                val sp = getUserPreferences()
                Prefs.remove(sp, prefsKey!!)
            }
        }
        Event(event, obj = status, intent = intent, sticky = sticky).postDelayed(0)
    }

    /**
     * A non-null lastModified counts as success. In that case requestId is stored under
     * "prefsKeyShareAfterDownload_<lastModified>", a download-progress notice is posted under
     * progressKey, and the requestId notification is hidden with stopForeground. A null value
     * shows a failure that carries retryIntent.
     */
    fun startDownload(retryIntent: Intent, url: String, name: String, requestId: String, statusHeading: String) {
         launchDownloadTask(this@FileNotificationService, url, name) { lastModified ->
             if (lastModified != null) {
                 Prefs.putString(getUserPreferences(), "prefsKeyShareAfterDownload_$lastModified", requestId)
                 // The companion's showDownloadProgress is used with progressKey as its event
                 // name; when progressKey is null, no progress notice is posted.
                 progressKey?.let { key ->
                     showDownloadProgress(
                         url,
                         name,
                         requestId,
                         key,
                         statusHeading = statusHeading
                     )
                 }
                 hideNotification(requestId, stopForeground = true)
             } else {
                 showFailure(retryIntent, url, com.dorderio.core.base.getString(R.string.failed_to_download_s, name))
             }
         }
    }

    /**
     * cancelled defaults to true when no detailIntent is given. The status is posted with progress
     * 100 and the cancelled and delete flags in that order.
     */
    open fun showSuccess(
        uri: String,
        text: String = com.dorderio.core.base.getString(
            R.string.successfully_uploaded_s,
            if (uri.startsWithHttp()) Prefs.getString(getUserPreferences(), "prefsKeyNameForUrl_$uri") else File(uri).name
        ),
        detail: String? = null,
        action: FileAction? = null,
        detailIntent: PendingIntent? = null,
        delete: Boolean = false,
        cancelled: Boolean = detailIntent == null,
        modifier: (NotificationCompat.Builder.() -> Unit)? = null
    ) {
        // The receiver-style modifier is passed to the success notification unchanged.
        showSuccessNotification(uri, text, detailIntent, detail, modify = modifier)

        successKey?.let {
            postNotification(
                it,
                ConversionStatus(
                    it,
                    uri,
                    uri.id,
                    100,
                    cancelled,
                    delete,
                    "$text${detail?.let { "\n$it" } ?: ""}",
                    action,
                    heading = heading
                )
            )
        }
    }

    /**
     * When the user dismisses the progress notification, any failure status is cleared by posting
     * null under failureKey.
     */
    final override fun onProgressDismissed() {
        failureKey?.let {
            postNotification(it, null)
        }
    }

    /**
     * Returns true after showing a failure, or false when the file may be processed. The checks
     * run in order: the hard limit of 200 pages (converting only, even for users with PDF access),
     * then the page limit and then the size limit for users without access. For example,
     * converting 250 pages gives the split failure; 250 pages without converting and with access
     * returns false.
     */
    suspend fun exceedsPdfLimits(
        converting: Boolean,
        pageCount: Int,
        uri: String,
        file: File,
        eventValues: String,
        notificationId: Int
    ): Boolean {
        if (converting && pageCount > 200) {
            Analytics.logEventWithData(
                "Edit PDF fail",
                mapOf(
                    "error" to "page_hard_limit_hit",
                    "pages" to pageCount.toString()
                )
            )
            // The split intent targets PdfConvertService with the SPLIT_PDF ordinal, the uri and
            // the page count, and uses notificationId as its request code.
            val splitIntent = PendingIntent.getService(
                this,
                notificationId,
                AnkoInternals.createIntent(
                    this,
                    PdfConvertService::class.java,
                    arrayOf(
                        "index" to PdfConvertService.Action.SPLIT_PDF.ordinal,
                        "item" to uri,
                        "argPageCount" to pageCount
                    )
                ),
                pendingIntentFlags
            )

            // The trailing lambda runs with the builder as receiver and adds a Split PDF button
            // next to the tap action.
            showFailure(
                null,
                uri,
                com.dorderio.core.base.getString(R.string.pdfs_currently_cant_exceed_d_pages, 200),
                getQuantityString(R.plurals.p_page_limit, pageCount),
                FileAction.SPLIT_PDF,
                splitIntent
            ) {
                addAction(
                    R.drawable.ic_call_split_24dp,
                    R.string.split_pdf,
                    splitIntent
                )
            }
            return true
        } else if (!canAccessPdf()) {
            // This branch applies only without PDF access. When the page count is within the
            // limit, control falls through to the size check.
            if (pageCount > ServerConfig.PAGE_LIMIT) {
                if (converting) {
                    Analytics.logEventWithData(
                        "Edit PDF fail",
                        mapOf(
                            "error" to "page_limit_hit",
                            "pages" to pageCount.toString()
                        )
                    )
                }
                val title =
                    if (converting) com.dorderio.core.base.getString(R.string.upgrade_for_files_up_to_d_pages, 200)
                    else com.dorderio.core.base.getString(R.string.upgrade_for_files_with_more_than_d_pages, ServerConfig.PAGE_LIMIT)
                // When converting, the subtitle shows both the page count and the formatted page
                // limit in brackets; otherwise it shows only the page count.
                val subtitle =
                    if (converting) com.dorderio.core.base.getString(
                        R.string.s1_s2_in_brackets,
                        getQuantityString(R.plurals.p_page_limit, pageCount),
                        ServerConfig.PAGE_LIMIT.formatInt()
                    ) else getQuantityString(
                        R.plurals.p_page_limit,
                        pageCount
                    )
                // The upgrade screen receives eventValues as the reason and notificationId as the
                // item, using the same request code as the notification.
                val pUpgradeActivity = PendingIntent.getActivity(
                    this@FileNotificationService,
                    notificationId,
                    AnkoInternals.createIntent(
                        this@FileNotificationService,
                        UpgradeActivity::class.java,
                        arrayOf("argReason" to eventValues, "item" to notificationId)
                    ),
                    pendingIntentFlags
                )
                showFailure(
                    null,
                    uri,
                    title,
                    subtitle,
                    FileAction.UPGRADE,
                    pUpgradeActivity
                )
                return true
            }
        }

        // Users with PDF access skip the size check entirely.
        if (canAccessPdf()) return false

        // File.length() returns 0 for a missing file, so a missing file never exceeds the limit.
        // The size is read on the I/O dispatcher.
        val fileSizeBytes = withContext(ioDispatcher) { file.length() }
        // The limit is in MB, converted to bytes. For example, a limit of 10 gives 10 × 1024 ×
        // 1024 = 10,485,760 bytes, and a file of exactly that size passes because the check uses a
        // strict >.
        val fileLimitBytes = ServerConfig.SIZE_LIMIT * 1024L * 1024L
        val exceedsLimit = fileSizeBytes > fileLimitBytes

        if (exceedsLimit) {
            if (converting) {
                // Rounded to whole MB for analytics; the value is -1 when the catching call yields
                // null.
                val sizeMB =
                    (withContextCatching(ioDispatcher) { file.getFileSize().roundToLong() } ?: -1L).toString()
                Analytics.logEventWithData(
                    "Edit PDF fail",
                    mapOf(
                        "error" to "size_limit_hit",
                        "size_mb" to sizeMB
                    )
                )
            }

            val upgradeTitle = com.dorderio.core.base.getString(R.string.upgrade_for_files_bigger_than_d_mb, ServerConfig.SIZE_LIMIT)
            // The size is formatted as a decimal for the subtitle and read again on the I/O
            // dispatcher.
            val fileSizeMb = withContext(ioDispatcher) { file.getFileSize().formatDecimal() }
            val upgradeSubtitle = com.dorderio.core.base.getString(R.string.s_mb_file_exceeds_limit, fileSizeMb)
            val pUpgradeActivity = PendingIntent.getActivity(
                this,
                notificationId,
                AnkoInternals.createIntent(
                    this,
                    UpgradeActivity::class.java,
                    arrayOf("argReason" to eventValues, "item" to notificationId)
                ),
                pendingIntentFlags
            )
            showFailure(
                null,
                uri,
                upgradeTitle,
                upgradeSubtitle,
                FileAction.UPGRADE,
                pUpgradeActivity
            )
            return true
        }

        return false
    }

    /**
     * Ignores its first argument, cancels the upload of the given uri on the main dispatcher, and
     * returns the negation of the result. If cancelUpload reports true, the lambda returns false;
     * if nothing is still processing, it returns true.
     */
    val keepPinging: suspend (NotificationService, String) -> Boolean = { _, it ->
        withContext(mainDispatcher) { !cancelUpload(it) }
    }

}
