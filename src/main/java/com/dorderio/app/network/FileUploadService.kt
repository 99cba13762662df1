/*
 * Turns an incoming intent into a local file and uploads it with uploadFileToS3WithDefaults,
 * reporting progress, success and failure through the notifications it inherits from
 * FileNotificationService. handleIntent chains the two steps: getFile resolves the intent's "item"
 * extra or data into a File, then upload checks for cancellation, missing files and earlier
 * uploads before sending. State is kept in SharedPreferences under keys built from a path or URL:
 * path to URL, URL to name and file path, and path to original path. Because of that, a second
 * upload of the same path returns the stored URL unless forced. Each file keeps one notification
 * builder, which is first prepared and then updated silently as progress arrives.
 */
package com.dorderio.app.network

import android.content.Intent
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.FileAction
import android.content.SharedPreferences
import android.webkit.MimeTypeMap
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.uploadFileToS3WithDefaults
import com.dorderio.core.base.cacheDirCompat
import com.dorderio.core.base.edit
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.set
import com.dorderio.core.util.L
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import java.io.File
import kotlinx.coroutines.withContext
import org.jetbrains.anko.runOnUiThread

/**
 * The three keys go to FileNotificationService. A non-null successKey also makes handleIntent post
 * an Event, and any non-null key makes upload store the file name for its URL.
 */
open class FileUploadService(
    prefsKey: String? = null,
    progressKey: String? = "cmdFileUploadProgress",
    successKey: String? = "cmdFileUploaded",
    failureKey: String? = "cmdFileUploadFail"
) : FileNotificationService(prefsKey, progressKey, successKey, failureKey) {

    /**
     * Passed to the uploader as canUploadImages.
     */
    open val isUploadEnabled = true

    /** Whether the picked source file stays in place after its upload (services that read it again). */
    open val keepsSourceFile: Boolean = false
    /**
     * The getter builds a new File on each read and does not create the folder. getFile reads it
     * on ioDispatcher, and a subclass may return null.
     */
    open val contentUriFolder: File? get() = File(cacheDirCompat, "temp_content_uri_folder")

    override val notificationText get() = getTextResource(R.string.processing)

    /**
     * Sets up [builder] as the progress notification of [id] with [notificationTitle] and
     * [progress] (or an [showIndeterminateProgress] bar), not [dismissible] by the user and
     * [silent] if asked; it is shown too unless [setUpBuilderOnly].
     */
    fun updateProgressNotification(
        id: String,
        notificationTitle: String,
        progress: Int = 0,
        showIndeterminateProgress: Boolean = false,
        dismissible: Boolean = true,
        setUpBuilderOnly: Boolean = false,
        silent: Boolean = false,
        builder: NotificationCompat.Builder = NotificationBuilder()
    ): NotificationCompat.Builder {
        // The bar runs out of 100, so a progress of 42 shows as 42 percent. While
        // showIndeterminateProgress is true, NotificationCompat ignores the value.
        builder.setProgress(100, progress, showIndeterminateProgress)
            .setContentText(notificationTitle)
            .setOngoing(!dismissible)
            .setSilent(silent)

        // With setUpBuilderOnly the builder comes back without being posted. Callers prepare it
        // once and pass it back as builder for silent updates, so the notification is not rebuilt
        // on each update.
        return if (setUpBuilderOnly) builder
        else buildNotification(id, notificationTitle, progress, showIndeterminateProgress, notificationBuilder = builder)
    }

    /**
     * [uri] waits for the user: [text] (and [detail]) with the [action] [intent] opens; the
     * notification goes when tapped if [autoCancel]. [modify] adds its actions.
     */
    fun notifyActionRequired(
        uri: String,
        text: String,
        detail: String? = null,
        action: FileAction? = null,
        intent: PendingIntent? = null,
        autoCancel: Boolean = true,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showFailure(null, uri, text, detail, action, intent) {
        // Runs on the builder inside showFailure. autoCancel is set before modify runs, so modify
        // can override it.
        setAutoCancel(autoCancel)
        modify?.invoke(this)
    }

    /**
     * The progress of [uri] at [progress] percent (or [indeterminate]) with [text]; an [abortable]
     * one offers its cancel action.
     */
    fun notifyProgress(
        uri: String,
        text: String,
        progress: Int = 0,
        indeterminate: Boolean = false,
        abortable: Boolean = false
    ): NotificationCompat.Builder =
        buildNotification(uri, text, progress, longRunning = indeterminate, immutable = abortable)

    /**
     * The progress notification of [uri] with [text]: [indeterminate] while the progress is not
     * known, [ongoing] so it cannot be swiped away, [observable] to report it to listeners too.
     */
    fun showProgress(
        uri: String,
        text: String,
        indeterminate: Boolean = true,
        ongoing: Boolean = true,
        observable: Boolean = true,
        halfDismiss: Boolean = false,
        foreground: Boolean = true
    ): NotificationCompat.Builder = buildNotification(
        uri = uri,
        text = text,
        progress = 0,
        longRunning = indeterminate,
        manual = observable,
        notificationBuilder = NotificationBuilder().setOngoing(ongoing)
    )
    override val processingText get() = getTextResource(R.string.uploading)

    /**
     * @param userPrefs preferences in which data about the fetched file is looked up and stored;
     * defaults to the current user's preferences.
     */
    fun Intent.getFile(userPrefs: SharedPreferences = getUserPreferences(), callback: suspend (file: File?) -> Unit) {
        // uri stays null when the extra is absent. It is tried first as an uploaded web URL and
        // then as a local path.
        val uri = getStringExtra("item")?.nullIfEmpty()

        launchOnMain(scope) {
            // Reads the key that upload writes on completion. After "/x/a.pdf" uploads to URL U,
            // an intent whose item is U gets "/x/a.pdf" back without fetching anything.
            val fileForUrl = (uri?.takeIf { it.isWebUrl })?.let {
                File(userPrefs.getString("prefsKeyPdfFilePathForUrl_$it"))
            }

            // The existence check runs on ioDispatcher because this coroutine runs on the main
            // thread. A recorded path whose file has since gone falls through to the next case.
            if (fileForUrl != null && withContext(ioDispatcher) { fileForUrl.exists() }) {
                callback(fileForUrl)
                return@launchOnMain
            }

            val data = this@getFile.data

            // The item is taken as a plain file path when no stored file matched it as a URL.
            if (uri != null && withContext(ioDispatcher) { File(uri).exists() }) {
                callback(File(uri))
                return@launchOnMain
            }

            // With no usable item and no data, the callback gets null, and upload then reports the
            // file as missing.
            if (data == null) {
                callback(null)
                return@launchOnMain
            }

            val path = data.path

            if (path.isNullOrEmpty()) {
                callback(null)
                return@launchOnMain
            }

            val originalFileName = File(path).name

            // The builder is only prepared here. Its id, uri ?: path, is the same key later passed
            // to cancelUpload, so a cancellation of that id stops the callback.
            val notificationBuilder = updateProgressNotification(
                id = uri ?: path,
                notificationTitle = com.dorderio.core.base.getString(R.string.fetching_file_s, originalFileName),
                progress = 0,
                showIndeterminateProgress = true,
                setUpBuilderOnly = true
            )

            val contentUriFolder = withContext(ioDispatcher) { this@FileUploadService.contentUriFolder }

            // fileFrom returns the resolved file and its original path. Each onProgress call
            // retitles the same builder silently with the name it reports, and isLocalOnly is
            // passed as previewDimensions.
            val (file, originalPath) = this@FileUploadService.fileFrom(
                intent = this@getFile,
                outputFolder = contentUriFolder,
                previewDimensions = isLocalOnly(),
                onProgress = {
                    updateProgressNotification(
                        id = uri ?: path,
                        notificationTitle = com.dorderio.core.base.getString(R.string.fetching_file_s, it),
                        progress = 0,
                        showIndeterminateProgress = true,
                        setUpBuilderOnly = true,
                        silent = true,
                        builder = notificationBuilder
                    )
                }
            )

            // When cancelUpload returns true the callback never runs. Otherwise the original path
            // is recorded under the data URI's path before the file is handed on.
            if (!cancelUpload(uri ?: path)) {
                userPrefs.set("prefsKeyOriginalPathForPath_$path", originalPath, null)
                callback(file)
            }
        }
    }

    /**
     * The early returns are ordered: cancellation first, then a missing file, then a stored URL,
     * and only then a real upload. onSuccess is therefore reached only when file is non-null.
     */
    suspend fun upload(
        intent: Intent,
        file: File?,
        path: String = file?.path ?: "",
        prefs: SharedPreferences = getUserPreferences(),
        name: String = file?.name ?: "",
        mimeType: String? = null,
        folder: String = "files",
        progressText: String = com.dorderio.core.base.getString(R.string.uploading_s, name),
        forceUpload: Boolean = false,
        onFailure: ((result: String) -> Unit)? = null,
        onSuccess: (url: String) -> Unit
    ) {
        // Any notification left for this path is removed first, while foreground state is kept.
        hideNotification(path, stopForeground = false)
        L.d("About to upload $path")

        if (cancelUpload(path))
            return

        // A missing file produces a toast, the "file_inaccessible" reason and a failure
        // notification without an intent.
        if (file == null || withContext(ioDispatcher) { !file.exists() }) {
            L.d("File is missing")
            toast(R.string.the_selected_file_seems_to_be_missing)
            onFailure?.invoke("file_inaccessible")
            showFailure(intent = null, uri = path)
            return
        }

        // On a cache hit the stored URL goes straight to onSuccess, with no notification and no
        // network call. forceUpload skips this check.
        if (!forceUpload && prefs.contains("prefsKeyUrlForPath_$path")) {
            L.d("Already uploaded")
            val url = prefs.getString("prefsKeyUrlForPath_$path")
            onSuccess(url)
            return
        }

        val notificationBuilder = updateProgressNotification(
            id = path,
            notificationTitle = progressText,
            progress = 0,
            showIndeterminateProgress = true,
            setUpBuilderOnly = true
        )
        // Starting at -1 means the first report, even 0 percent, updates the notification.
        var lastPercentage = -1

        uploadFileToS3WithDefaults(
            scope,
            file,
            folder = folder,
            canUploadImages = isUploadEnabled,
            mimeType = mimeType,
            isWorthCompressing = { progress: Float ->
                val ratio = (progress * 100f).toInt()

                if (ratio != lastPercentage) {
                    updateProgressNotification(
                        id = path,
                        notificationTitle = progressText,
                        progress = ratio,
                        dismissible = false,
                        setUpBuilderOnly = true,
                        silent = true,
                        builder = notificationBuilder
                    )
                    lastPercentage = ratio
                }

                !matchesPendingUri(path)
            }
        ) { state: FileUpload, url, _, _ ->
            when (state) {
                // Results are stored only when cancelUpload returns false. The file path for a URL
                // is written only once, so the first path stays. The URL for a path is overwritten
                // on each completion, and the name is stored only when any key is set.
                FileUpload.COMPLETED -> {
                    if (!cancelUpload(path)) {
                        prefs.edit {
                            if (progressKey != null || successKey != null || failureKey != null)
                                putString("prefsKeyNameForUrl_$url", name)

                            if (!prefs.contains("prefsKeyPdfFilePathForUrl_$url"))
                                putString("prefsKeyPdfFilePathForUrl_$url", path)

                            putString("prefsKeyUrlForPath_$path", url)
                        }

                        // The progress notification is removed before onSuccess, so callers can
                        // post their own notifications.
                        hideNotification(path, stopForeground = false)

                        onSuccess(url)
                    }
                }
                // Unlike the missing-file case, the failure notification here carries the intent.
                FileUpload.FAILED -> {
                    onFailure?.invoke("upload_failed")
                    showFailure(intent = intent, uri = path)
                }
                // The boolean result is dropped.
                FileUpload.CANCELED -> cancelUpload(path)
                else -> Unit
            }
        }
    }

    /**
     * Starts [upload] of [file] in the service's scope: [fileType] is the upload folder, [extension]
     * gives the mime type, [isReupload] uploads again a path uploaded before, [onError] hears why
     * an upload failed.
     */
    fun uploadWithDefaults(
        intent: Intent,
        file: File?,
        path: String = file?.path ?: "",
        prefs: SharedPreferences = getUserPreferences(),
        fileType: String = "files",
        extension: String? = null,
        progressText: String = getString(R.string.uploading_s, file?.name ?: ""),
        isReupload: Boolean = false,
        onError: ((result: String) -> Unit)? = null,
        onSuccess: (url: String) -> Unit
    ) = launchOnMain(scope) {
        // The extension is mapped to a mime type through MimeTypeMap, and an unknown or absent
        // extension leaves mimeType null. The display name comes from file.
        upload(
            intent,
            file,
            path,
            prefs,
            mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) },
            folder = fileType,
            progressText = progressText,
            forceUpload = isReupload,
            onFailure = onError,
            onSuccess = onSuccess
        )
    }

    /**
     * Uploads [file] (kept at [path], shown as [name]) into the upload [folder], its mime type told by
     * [extension], and hands the uploaded file's address to [onSuccess].
     */
    fun uploadAndThen(
        intent: Intent,
        file: File?,
        path: String,
        name: String,
        extension: String?,
        folder: String,
        onSuccess: (url: String) -> Unit
    ) = launchOnMain(scope) {
        // No onFailure is passed, so failures show only as notifications. An earlier URL for the
        // path is reused.
        upload(
            intent,
            file,
            path,
            name = name,
            mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) },
            folder = folder,
            onSuccess = onSuccess
        )
    }

    /**
     * A subclass override changes only the previewDimensions flag given to fileFrom.
     */
    open fun isLocalOnly() = false

    /**
     * The success notification is keyed by the returned URL rather than the path and stops
     * foreground. A null file from getFile reaches upload, which reports it as missing.
     */
    override fun handleIntent(intent: Intent) {
        intent.getFile { file ->
            upload(intent, file) { url ->
                hideNotification(url, stopForeground = true)

                if (successKey != null) {
                    runOnUiThread {
                        // file is non-null here because upload returns before onSuccess whenever
                        // file is null. The Event is posted on the UI thread with the intent's
                        // extras.
                        Event(successKey!!, url, name = file!!.name, data = intent.extras).postDelayed(0L)
                    }
                }
            }
        }
    }
}
