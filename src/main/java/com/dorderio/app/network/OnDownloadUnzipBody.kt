/*
 * Extracts each zip entry into an export file made by the download's format, appending every
 * written path to paths and waiting on the download manager after each file. Entry names lose any
 * directory prefix, and for raw PDFs a page list keeps only entries whose position is listed.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.app.utilities.useSuspending
import kotlinx.coroutines.withContext
import com.dorderio.core.base.downloadManager as getDownloadManager
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

internal suspend fun OnDownload.onDownloadUnzipBody(
    zipStream: ZipInputStream,
    context: Context,
    rawPdf: Boolean,
    pages: List<Int>?,
    projectTitleWithoutFileSeparators: String,
    nameAndExtensionRegex: Regex,
    download: OnDownload,
    zipFile: File,
    paths: MutableList<String>
) =
    zipStream.useSuspending { zis ->
        val downloadManager = getDownloadManager(context)

        // Counts entries with non-empty names, skipped ones included, so it matches page
        // positions.
        var index = 0

        while (true) {
            val zipEntry = zis.nextEntry
            var fileName = zipEntry?.name ?: break

            // A directory entry such as "dir/" becomes empty here and is skipped below.
            if (fileName.contains('/'))
                fileName = fileName.substringAfterLast('/')

            if (fileName.isEmpty() || rawPdf && pages != null && index !in pages) {
                Logger2.d("Unzip skipped $fileName")
            } else {
                val exportName =
                    if (projectTitleWithoutFileSeparators.isNotEmpty() && fileName.contains(nameAndExtensionRegex))
                        // For example, with pages [2, 5], not rawPdf and index 1, the suffix is
                        // _6; with rawPdf or no pages it is index + 1.
                        projectTitleWithoutFileSeparators + "_${if (rawPdf || pages == null) index + 1 else (pages.getOrNull(index) ?: index) + 1}"
                    else
                        fileName

                val (output, outUri) = download.format.createExportFile(context, exportName)

                // Without a content uri the entry is written straight to the exported file
                val outputStream = if (outUri != null) {
                    // If no stream opens, the rest of the zip is abandoned and an empty list
                    // returned, though earlier paths stay in paths.
                    context.contentResolver?.openOutputStream(outUri) ?: return@useSuspending emptyList<String>()
                } else {
                    FileOutputStream(output)
                }

                withContext(ioDispatcher) {
                    copyZipEntry(outputStream, zis)
                }

                paths += output.path

                Logger2.d("Unzipped $fileName to ${output.path}")
                // Each file is registered before the next entry is read.
                OnDownload.waitForDownload(downloadManager, output, format = download.format.mimeType)
            }

            if (fileName.isNotEmpty())
                index++
        }
    }
