/*
 * Describes each export format (its download format name, three quality strings, and image, video
 * and project-share flags) and picks where a new export file should go. createExportFile cleans up
 * the name and starts in the given directory or a public Downloads directory. If no directory was
 * given and that file cannot be written, it may register a unique name in public Downloads through
 * MediaStore on API 29 and up. Otherwise it falls back to the app's own external Downloads
 * directory. It returns the chosen File plus a MediaStore Uri, which is non-null only when that
 * registration and a test open both succeeded.
 */
package com.dorderio.app.network

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.core.base.getExternalPublicDirectory
import com.dorderio.core.util.logException
import com.dorderio.core.util.nameLowercase
import java.io.File
import java.util.concurrent.CancellationException

enum class Format(
    val downloadFormat: String,
    val highQuality: String,
    val goodQuality: String,
    val defaultQuality: String,
    val image: Boolean = true,
    val video: Boolean = false,
    val supportsProjectShare: Boolean = true
) {
    JPG(
        downloadFormat = "jpeg",
        image = true,
        highQuality = "100",
        goodQuality = "95",
        defaultQuality = "85"
    ),
    PNG(downloadFormat = "png", highQuality = "100", goodQuality = "100", defaultQuality = "100"),
    PDF(downloadFormat = "pdf", image = false, highQuality = "print", goodQuality = "web", defaultQuality = "web"),
    DOC(downloadFormat = "pdf", image = false, highQuality = "print", goodQuality = "web", defaultQuality = "web", supportsProjectShare = false),
    MP4(downloadFormat = "mp4", image = false, video = true, highQuality = "3", goodQuality = "2", defaultQuality = "1");

    /**
     * Keyed by the lower-case constant name, so AppInfo.mimeTypes needs an entry such as "jpg" or
     * "mp4" for each constant.
     */
    fun getMimeType(): String = AppInfo.mimeTypes.getValue(nameLowercase)

    /** The file extension of an export in this format: the constant's name in lower case. */
    val extension: String get() = nameLowercase

    fun extension(): String = extension

    /**
     * The custom JVM name keeps this getter from clashing with the getMimeType() function's JVM
     * signature.
     */
    val mimeType: String @JvmName("mimeTypeValue") get() = getMimeType()

    fun createExportFile(
        context: Context,
        name: String,
        dir: File? = null,
        overwrite: Boolean = false,
        zip: Boolean = false
    ): Pair<File, Uri?> {
        // Path and path-list separators become underscores, so on Unix "a/b:c" becomes "a_b_c" and
        // the name cannot leave the target directory.
        val safeFileName = name.replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_')
        // Enum valueOf throws IllegalArgumentException if ExportFormat lacks a constant with this
        // exact name.
        val exportFormat = ExportFormat.valueOf(this.name)
        var suggestedDestinationDir = dir ?: getExternalPublicDirectory(context, Environment.DIRECTORY_DOWNLOADS)
        suggestedDestinationDir.mkdirs()
        var destFile = File(suggestedDestinationDir, exportFormat.toExportFileName(safeFileName, zip))
        var uri: Uri? = null
        // Suffix counter, shared by both name lookups below
        var i = 0
        // File.canWrite is false for a file that does not exist yet, so with no dir this branch
        // runs for any new name.
        if (dir == null && !destFile.canWrite()) {
            if (suggestedDestinationDir == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) {
                // MediaStore.Downloads is only available from API 29, which is what "> 28"
                // selects.
                if (Build.VERSION.SDK_INT > 28) {
                    if (destFile.parentFile == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) {
                        var candidate = destFile
                        // Tries "name-1", "name-2" and so on until a free name is found. The
                        // counter i keeps its value for the later suffix loop.
                        while (candidate.exists())
                            candidate = File(suggestedDestinationDir, exportFormat.toExportFileName(safeFileName + "-${++i}", zip))

                        // Public Downloads is only writable through MediaStore here
                        val insertedUri = with(context.contentResolver) {
                            insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, candidate.name)
                                    put(MediaStore.MediaColumns.MIME_TYPE, if (zip) AppInfo.mimeTypes.getValue("zip") else getMimeType())
                                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                                }
                            )
                        }!!

                        try {
                            // Opening and closing the stream checks that the new entry is
                            // writable. On failure uri stays null and the fallback below is used.
                            context.contentResolver.openOutputStream(insertedUri)!!.close()
                            destFile = candidate
                            uri = insertedUri
                        } catch (t: Throwable) {
                            // Cancellation is rethrown so coroutine cancellation is not swallowed
                            // by the logging catch.
                            if (t is CancellationException) throw t
                            logException(6, t)
                        }
                    }
                }
            }

            if (uri == null) {
                val externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

                // getExternalFilesDir can return null when storage is unavailable, and then
                // destFile keeps the first candidate.
                if (externalFilesDir != null) {
                    externalFilesDir.mkdirs()
                    destFile = File(externalFilesDir, exportFormat.toExportFileName(safeFileName, zip))
                    suggestedDestinationDir = externalFilesDir
                }
            }
        }

        // With no MediaStore entry and no overwrite, suffixes continue from i until the name is
        // free.
        if (uri == null && !overwrite) {
            while (destFile.exists())
                destFile = File(suggestedDestinationDir, exportFormat.toExportFileName(safeFileName + "-${++i}", zip))
        } else if (uri == null) {
            try {
                // If no file exists, delete simply returns false. The catch only matters for
                // thrown errors such as a SecurityException.
                destFile.delete()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(3, t)
            }
        }

        return destFile to uri
    }
}
