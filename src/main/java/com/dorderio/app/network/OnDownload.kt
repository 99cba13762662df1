/*
 * Holds the options of one download request (project, pages, format, zip choices, share target,
 * print order, password) and runs the steps that follow once a file has been fetched. The
 * companion registers finished files with the Android DownloadManager and removes failed or used
 * entries under one shared mutex. It also posts the event that tells the UI a file is ready, a
 * print PDF arrived or a folder should open. Instance methods can zip several files into one
 * export file, unzip a received archive into separate files, or copy files into a shared folder
 * and grant read access before a share intent. execute hands the whole job to executeJob on the IO
 * dispatcher and falls back to onDownloadExecuteSave when that yields null.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.FileProvider
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Folder
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.app.utilities.shareTo as shareWithApp
import com.dorderio.app.utilities.showDownloadedNotice
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getString
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import com.google.android.gms.common.annotation.KeepName
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.dorderio.core.base.downloadManager
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * equals, hashCode and toString are written out by hand over all nine constructor properties, so
 * two requests with the same options compare equal and hash alike.
 */
@StabilityInferred(parameters = 0)
class OnDownload(
    @KeepName
    val project: Project,
    @KeepName
    val pages: List<Int>? = null,
    @KeepName
    val shareToPackage: String?,
    @KeepName
    val format: Format,
    @KeepName
    val zip: Boolean,
    @KeepName
    val zipUnzip: Boolean,
    @KeepName
    val printOrder: PrintOrder? = null,
    @KeepName
    val customIntentAction: String? = null,
    @KeepName
    val setPassword: String? = null,
) {

    /**
     * Helpers usable without a request instance; they work only on their arguments and the shared
     * mutex.
     */
    companion object {
        /**
         * Locked by removeDownload, so removals from the download manager run one at a time; being
         * internal, other code in the module can lock it too.
         */
        internal val mutex = Mutex()

        /**
         * Resolves the DownloadManager from the context and forwards to the manager overload
         * below; a file whose extension mimeTypeOf does not know is registered as
         * application/octet-stream.
         */
        suspend fun addCompletedDownload(
            context: Context,
            file: File,
            name: String = file.name,
            title: String = getString(R.string.s_download, getString(R.string.app_name_full)),
            mime: String = file.extension.mimeTypeOf ?: "application/octet-stream",
        ) = addCompletedDownload(downloadManager(context), file, name, title, mime)

        /**
         * Copies [file] into the Downloads folder as an export file of the format whose type is
         * [mime] and lists it there as a download titled [title]; the copy, null when it failed.
         */
        suspend fun saveToDownloads(context: Context, file: File, title: String, mime: String): File? =
            withContextCatching(ioDispatcher) {
                // first() throws NoSuchElementException when no Format's mimeType equals mime, so
                // an unsupported type fails before any export file is created.
                val format = Format.values().first { it.mimeType == mime }
                // The Uri is optional: when present, the bytes go through the ContentResolver,
                // otherwise straight into the File.
                val (output, outUri) = format.createExportFile(context, file.nameWithoutExtension)
                (outUri?.let { context.contentResolver.openOutputStream(it) } ?: java.io.FileOutputStream(output)).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                }
                // The id returned by the registration is ignored; the copy is returned whether or
                // not listing it succeeded.
                addCompletedDownload(context, output, output.name, title, mime)
                output
            }

        /**
         * Registers an unzipped [file] of type [format] with the download manager, so it is listed
         * as downloaded; the caller waits for it before writing the next entry.
         */
        suspend fun waitForDownload(manager: DownloadManager, file: File, format: String) =
            addCompletedDownload(manager, file, mime = format)

        /**
         * Lists an already written file in the system downloads. Arguments in order: name as
         * title, title as description, media-scanner scannable, mime type, absolute path, length
         * in bytes, and show a notification. Runs on the default dispatcher, wrapped by
         * withContextCatching.
         */
        suspend fun addCompletedDownload(
            manager: DownloadManager,
            file: File,
            name: String = file.name,
            title: String = getString(R.string.s_download, getString(R.string.app_name_full)),
            mime: String = file.extension.mimeTypeOf ?: "application/octet-stream",
        ) = withContextCatching(defaultDispatcher) {
            // addCompletedDownload is deprecated on newer Android versions; the suppression keeps
            // the call compiling without that warning.
            @Suppress("DEPRECATION")
            manager.addCompletedDownload(
                name,
                title,
                true,
                mime,
                file.absolutePath,
                file.length(),
                true
            )
        }

        /**
         * Both checkDownload and unzip remove entries through here, so every removal in this file
         * holds the mutex.
         */
        suspend fun removeDownload(context: Context, downloadId: Long) =
            withContextCatching(defaultDispatcher) {
                mutex.withLock {
                    downloadManager(context).remove(downloadId)
                }
            }

        /** Removes the download [downloadId] from the download manager when it failed. */
        suspend fun checkDownload(context: Context, downloadId: Long) = withContextCatching(defaultDispatcher) {
            // Queries only this id; status is null when the cursor is null or has no row, for
            // example because the id was already removed, and then nothing happens.
            val status = downloadManager(context).query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
            }
            // Only STATUS_FAILED leads to removal; pending, running, paused and successful entries
            // are kept.
            if (status == DownloadManager.STATUS_FAILED)
                removeDownload(context, downloadId)
        }

        /** A download that finished without a stored action: shown as downloaded. */
        fun handleCompleted(context: Context, downloadId: Long?, fileUrl: String, path: String) =
            showDownloaded(context, downloadId, fileUrl, path, processing = false, printOrder = null, folder = null)

        /** Files rendered or fetched for [fileUrl], handed to the user as downloaded. */
        fun deliver(context: Context, downloadId: Long?, fileUrl: String, path: String, paths: List<String>, title: String?) =
            showDownloaded(context, downloadId, fileUrl, path, paths, title, processing = false, printOrder = null, folder = null)

        /**
         * Logs analytics, shows a notice for real download ids, then posts exactly one event
         * chosen by priority: print order first, then folder, otherwise a conversion status
         * carrying paths as JSON.
         */
        fun showDownloaded(
            context: Context,
            downloadId: Long?,
            fileUrl: String,
            path: String,
            paths: List<String> = listOf(path),
            title: String? = null,
            processing: Boolean,
            printOrder: PrintOrder?,
            folder: Folder?,
        ) {
            Analytics.logEvent("Downloaded file", true, true)

            // Both null and 0 mean no system download, so no notice is shown for them.
            if (downloadId != null && downloadId != 0L)
                launchCatching(context, true) { context.showDownloadedNotice() }

            // With both a print order and a folder set, only the print event is posted. In the
            // last branch the message is the processing text, the download-complete text (any
            // non-null downloadId, even 0, or a web fileUrl) or the finished text, then a newline
            // and title or, when null, the file name of path; while processing, no OPEN action is
            // attached.
            if (printOrder != null)
                Event("cmdPrintPdfDownloaded", fileUrl, 0, path, printOrder).postDelayed(0L)
            else if (folder != null) {
                // The target joins id and name with a colon, e.g. id 42 and name Work give
                // 42:Work.
                RedirectTarget.OPEN_FOLDER.go(context, "${folder.id}:${folder.name}")
                // This event carries no payload, so no file list reaches the UI on the folder
                // route.
                Event("cmdFileDownloaded").postDelayed(0L)
            } else
                Event(
                    "cmdFileDownloaded",
                    payload = ConversionStatus(
                        "cmdFileDownloaded",
                        fileUrl,
                        0,
                        100,
                        false,
                        !processing,
                        "${
                            getString(
                                when {
                                    processing -> R.string.processing
                                    downloadId != null || fileUrl.isWebUrl -> R.string.download_complete
                                    else -> R.string.finished
                                }
                            )
                        }\n${title ?: File(path).name}",
                        if (processing) null else FileAction.OPEN,
                        paths.toJson()
                    ),
                    secondaryPayload = folder
                ).postDelayed(0L)
        }
    }

    /**
     * Three routes: Wattpad targets receive only the URL; a single unzipped JPG or PNG shared to
     * this app in the video or Somp flavor goes to onDownloadShareRedirect; everything else is
     * copied into a shared folder and sent as content URIs.
     */
    private suspend fun share(context: Context, pdfUrl: String?, files: List<String>) {
        val wattpad = shareToPackage == App.WATTPAD.packageName ||
                shareToPackage == App.WATTPAD_BETA.packageName

        if (wattpad) {
            // The case is reported as a logged exception, and sharing still goes on after it.
            logException(Exception("Sharing URL to Wattpad after download, shouldn't happen"))
            // pdfUrl ?: return leaves share without sharing anything when there is no URL.
            shareWithApp(
                context,
                if (shareToPackage == App.WATTPAD.packageName)
                    App.WATTPAD
                else
                    App.WATTPAD_BETA,
                pdfUrl ?: return,
                "",
                ""
            )
        } else {
            // All five conditions must hold; with zip set, more than one file or any other format,
            // the copy-and-intent route below is taken.
            if (
                isVideoOrSompFlavor
                && shareToPackage == App.THIS.packageName
                && !zip
                && files.size == 1
                && (format == Format.JPG || format == Format.PNG)
            ) {
                // The redirect runs on the main dispatcher, as does the share intent below.
                withContext(mainDispatcher) {
                    onDownloadShareRedirect(context, files, this@OnDownload)
                }
            } else {
                val fileUris = arrayListOf<Uri>()

                for (file in files) {
                    val localFile = File(file)
                    // The subfolder follows the format: PDF to shared_pdfs, MP4 to shared_videos,
                    // every other format to shared_images.
                    val dir = File(
                        filesDir,
                        if (format == Format.PDF)
                            "shared_pdfs"
                        else if (format == Format.MP4)
                            "shared_videos"
                        else
                            "shared_images"
                    )
                    // mkdirs does nothing when the folder already exists.
                    dir.mkdirs()
                    // Google Plus gets a time-stamped name so each share is a distinct file, e.g.
                    // page.png at time T becomes page_T.png; other targets keep the original name.
                    val fileToSend = File(
                        dir,
                        if (shareToPackage == App.GOOGLE_PLUS.packageName) {
                            "${
                                localFile.name.substringBeforeLast(".", localFile.name)
                            }_${System.currentTimeMillis()}.${localFile.extension}"
                        } else
                            localFile.name
                    )
                    // Deleting first lets copyTo run with overwrite false without throwing
                    // FileAlreadyExistsException.
                    if (fileToSend.exists())
                        fileToSend.delete()
                    localFile.copyTo(fileToSend, false)

                    // The authority must match a FileProvider declared as packageName.fileprovider
                    // and the folder must lie in its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    val uri = FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", fileToSend
                    )
                    // Read access is granted per URI to the target package before the intent is
                    // sent.
                    context.grantUriPermission(shareToPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (uri != null)
                        fileUris += uri
                }

                // All URIs are collected first, so onDownloadShareIntent receives the whole batch
                // at once.
                withContext(mainDispatcher) {
                    onDownloadShareIntent(context, fileUris)
                }
            }
        }
    }

    /**
     * Writes the entries of this zip of [zipFile] out as export files (onDownloadUnzipBody: named
     * after [title] where [nameAndExtensionRegex] matches, only [pages] of a [rawPdf]) and adds
     * them to [files]. [flag] is not used by the unzip.
     */
    private suspend fun ZipInputStream.entries(
        context: Context,
        title: String,
        nameAndExtensionRegex: Regex,
        zipFile: File,
        files: MutableList<File>,
        flag: Boolean,
        pages: List<Int>?,
        rawPdf: Boolean
    ) {
        // onDownloadUnzipBody fills paths; mapTo appends them as Files, so whatever files already
        // held is kept.
        val paths = ArrayList<String>()
        onDownloadUnzipBody(this, context, rawPdf, pages, title, nameAndExtensionRegex, this@OnDownload, zipFile, paths)
        paths.mapTo(files) { File(it) }
    }

    /**
     * The result is the ArrayList built here as filled by entries; it is empty when nothing was
     * extracted.
     */
    private suspend fun unzip(context: Context, zipPath: String, downloadId: Long?): List<File>? =
        ArrayList<File>().also { fileList ->
            val zipFile = File(zipPath)
            val rawPdf = project.isRawPdf

            // Full match of at least one character, a dot, then only letters, e.g. Report.pdf and
            // a.b.c match, while Report.v2 and .pdf do not, the latter because the prefix needs a
            // character before the dot.
            val regexExtension = ".+?\\.[a-zA-Z]+".toRegex()
            val hasExtension = regexExtension.matches(project.title)
            // With an extension, everything from the last dot on is dropped, e.g. Report.pdf gives
            // Report; then path and path-list separators become hyphens, e.g. a/b:c gives a-b-c on
            // Android.
            val title = project.title.run {
                if (hasExtension)
                    take(lastIndexOf('.'))
                else
                    this
            }.replace(File.separatorChar, '-').replace(File.pathSeparatorChar, '-')

            // Created here and read by onDownloadUnzipBody through entries on the IO dispatcher.
            val zip = ZipInputStream(FileInputStream(zipFile))

            withContext(ioDispatcher) {
                zip.entries(context, title, regexExtension, zipFile, fileList, false, pages, rawPdf)
            }

            // Only when at least one file came out and outside the company flow are the download
            // entry and the archive removed; an empty result leaves both in place.
            if (fileList.isNotEmpty() && !isInCompanyFlow) {
                if (downloadId != null)
                    removeDownload(context, downloadId)
                zipFile.delete()
            }
        }

    /**
     * Zips the files into a new export file.
     */
    private suspend fun zip(context: Context, filePaths: List<String>): String {
        // Same title cleanup as unzip: strip a letters-only extension, then turn path separators
        // into hyphens.
        val hasExtension = ".+?\\.[a-zA-Z]+".toRegex().matches(project.title)
        val title = project.title.run {
            if (hasExtension)
                take(lastIndexOf('.'))
            else
                this
        }.replace(File.separatorChar, '-').replace(File.pathSeparatorChar, '-')

        // The returned Uri, when present, is written through the ContentResolver; otherwise the
        // File is written directly.
        val (file, uri) = format.createExportFile(context, title, null, false, true)

        // A null resolver or stream returns an empty string, which getPathsOfTransformedImages
        // passes on as its no-file result.
        val outputStream = if (uri != null) {
            (context.contentResolver ?: return "").openOutputStream(uri) ?: return ""
        } else {
            file.outputStream()
        }
        val zos = ZipOutputStream(outputStream)

        withContext(ioDispatcher) {
            // The zip overload gets a copy made by toMutableList, so the caller's filePaths is not
            // changed by it.
            zip(zos, filePaths.toMutableList(), file)
        }

        // Only a plain download is listed in the system downloads; when a share target is set the
        // zip stays unregistered.
        if (shareToPackage == null) {
            addCompletedDownload(
                context,
                file,
                title = getString(R.string.export_as_s, format.name),
                mime = format.mimeType
            )
        }

        // file.path is returned even when the bytes went through a content Uri.
        return file.path
    }

    /**
     * Runs executeJob on the IO dispatcher with this request; when that yields null,
     * onDownloadExecuteSave runs on the IO dispatcher with the same prefs, resourceClass and
     * context.
     */
    suspend fun execute(
        context: Context,
        fileUrl: String,
        resourceId: String,
        resourceClass: String,
        prefs: SharedPreferences = getUserPreferences(),
        files: List<String>? = null,
        downloadId: Long? = null
    ) {
        val downloading = withContextCatching(ioDispatcher) {
            executeJob(files, this@OnDownload, context, fileUrl, downloadId, prefs, resourceId, resourceClass)
        }

        if (downloading == null)
            withContext(ioDispatcher) { onDownloadExecuteSave(prefs, resourceClass, context) }
    }

    /** The pages arrive zipped and are unzipped here (zipUnzip). */
    val isZip: Boolean get() = zipUnzip

    /** The user asked for one zip of the downloaded files (zip). */
    val shouldMerge: Boolean get() = zip

    /** The PDF's options (its password), null for none. */
    val pdfOptions: String? get() = setPassword

    /** The app the files are shared to, null when they are only downloaded. */
    val shareTarget: String? get() = shareToPackage

    /** The one export file (a zip) holding [paths]; "" when it could not be written. */
    suspend fun getPathsOfTransformedImages(context: Context, paths: List<String>): String = zip(context, paths)

    /** The files of the zip at [path] (download [downloadId]), extracted. */
    suspend fun extractZip(context: Context, path: String, downloadId: Long?): List<String> =
        unzip(context, path, downloadId)?.map { it.path }.orEmpty()

    /** Shares the downloaded [paths] (from [url]) to [shareTarget]. */
    suspend fun onDownloadOfForSharePostProcess(context: Context, url: String, paths: List<String>) = share(context, url, paths)

    /**
     * Prints all nine constructor properties in declaration order, the way a data class would.
     */
    override fun toString(): String {
        return "OnDownload(project=$project, pages=$pages, shareToPackage=$shareToPackage, format=$format, zip=$zip, zipUnzip=$zipUnzip, printOrder=$printOrder, customIntentAction=$customIntentAction, setPassword=$setPassword)"
    }

    /**
     * pages and printOrder compare through their own equals, so two lists holding the same page
     * numbers in the same order are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnDownload) return false

        if (project != other.project) return false
        if (pages != other.pages) return false
        if (shareToPackage != other.shareToPackage) return false
        if (format != other.format) return false
        if (zip != other.zip) return false
        if (zipUnzip != other.zipUnzip) return false
        if (printOrder != other.printOrder) return false
        if (customIntentAction != other.customIntentAction) return false
        if (setPassword != other.setPassword) return false

        return true
    }

    /**
     * Folds the properties in the same order as equals with the multiplier 31; a null counts 0 and
     * a boolean 1 or 0, so requests that are equal always share a hash.
     */
    override fun hashCode(): Int {
        var result = project.hashCode()
        result = 31 * result + (pages?.hashCode() ?: 0)
        result = 31 * result + (shareToPackage?.hashCode() ?: 0)
        result = 31 * result + format.hashCode()
        result = 31 * result + (if (zip) 1 else 0)
        result = 31 * result + (if (zipUnzip) 1 else 0)
        result = 31 * result + (printOrder?.hashCode() ?: 0)
        result = 31 * result + (customIntentAction?.hashCode() ?: 0)
        result = 31 * result + (setPassword?.hashCode() ?: 0)
        return result
    }
}
