package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.FileAction
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

abstract class FileDownloadService(
    progressPinger: String? = "cmdFileDownloadProgress",
    successPinger: String? = "cmdFileDownloaded",
    errorPinger: String? = "cmdFileDownloadFail",
    dataKeyInSuccessPinger: String? = null
) : FileNotificationService(dataKeyInSuccessPinger, progressPinger, successPinger, errorPinger) {
    /**
     * Platform status-bar download icon while in progress; the done variant is used on completion.
     */
    override val uploadIcon = android.R.drawable.stat_sys_download

    override val uploadDoneIcon = android.R.drawable.stat_sys_download_done

    // The events a download reports its progress, result and failure with: the constructor's
    // pingers, unless a subclass picks others per request (progressEvent/doneEvent/failEvent).

    val progressEventName: String? = progressPinger
    val doneEventName: String? = successPinger
    val failEventName: String? = errorPinger

    open fun progressEvent(): String? = progressEventName
    open fun doneEvent(): String? = doneEventName
    open fun failEvent(): String? = failEventName

    override val progressKey: String? get() = progressEvent()
    override val failureKey: String? get() = failEvent()

    /** Whether progress notifications are shown at all (false while the result is held back). */
    open fun showsProgress(): Boolean = true

    /** The line shown under the file's name while a download is being prepared. */
    open fun preparingText(): String = getTextResource(R.string.preparing_file)

    /** The notification title while a download is processed. */
    open fun processingText(): String = getTextResource(R.string.processing)

    override val processingText: String get() = processingText()

    /** Cancels the download of [uri]; true when it was the one being processed. */
    open fun cancel(uri: String): Boolean = cancelUpload(uri)

    /** Whether the download of [uri] was cancelled. */
    open fun isCancelled(uri: String): Boolean = matchesPendingUri(uri)

    /** Marks every download as cancelled; [clearQueue] also drops the queued requests. */
    fun cancelDownloads(clearQueue: Boolean) {
        setUriFilterActive(true)
        if (clearQueue)
            intentQueue.clear()
    }

    /** The request handled now, null when none is. */
    var currentRequest: Intent? = null

    /** A start request handled now (see NotificationService.onStartCommand); it becomes [currentRequest]. */
    override fun receiveIntent(intent: Intent) {
        currentRequest = intent
        super.receiveIntent(intent)
    }

    /** Ends the request of [uri]: its notification goes; [stopForeground] also ends this request's work. */
    fun finish(uri: String, stopForeground: Boolean) {
        if (stopForeground)
            currentRequest = null
        hideNotification(uri, stopForeground)
    }

    /** Downloads [url] (see startDownload); [intent] retries it after a failure. */
    fun downloadUrl(intent: Intent, url: String, name: String, requestId: String, statusHeading: String) =
        startDownload(intent, url, name, requestId, statusHeading)

    /**
     * The progress notification of the download of [uri] named [name]: indeterminate until
     * [isConverting] ends; nothing is shown unless [showProgress] and [showsProgress].
     */
    open fun notifyProgress(
        uri: String,
        name: String,
        pages: Int = 0,
        showProgress: Boolean = false,
        markupInProgress: Boolean = false,
        afterRotation: Boolean = false,
        isConverting: Boolean = false,
        isApplyingWatermark: Boolean = false,
        configureWhenPending: NotificationCompat.Builder = NotificationBuilder(),
        keepPreviousProgress: Boolean = false
    ): NotificationCompat.Builder {
        if (!showProgress || !showsProgress())
            return configureWhenPending

        return buildNotification(
            uri = uri,
            text = "$name\n${preparingText()}",
            progress = 0,
            longRunning = isConverting,
            complete = false,
            notificationBuilder = configureWhenPending
        )
    }

    /** A download that did not finish: [title] with a retry through [intent] when there is one. */
    open fun notifyResult(
        intent: Intent?,
        uri: String,
        title: String,
        openWith: String? = null,
        editWith: FileAction? = null,
        pendingEditIntent: PendingIntent? = null,
        configure: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showFailure(intent, uri, title, openWith, editWith, pendingEditIntent, configure?.let { c -> { c(it) } })

    /** A finished download: [title], opened through [pendingEditIntent] when there is one. */
    open fun notifyComplete(
        uri: String,
        title: String,
        openWith: String? = null,
        editWith: FileAction? = null,
        pendingEditIntent: PendingIntent? = null,
        markupInProgress: Boolean = false,
        showProgress: Boolean = true,
        configure: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showSuccess(uri, title, openWith, editWith, pendingEditIntent, modifier = configure)
}
