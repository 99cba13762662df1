/*
 * Writes each path into the zip stream as an entry named by the file name alone and stamped with
 * its modified time; zipFile appears only in the log line.
 */
package com.dorderio.app.network

import android.os.Build
import com.dorderio.core.util.Logger2.d
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileInputStream
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal suspend fun OnDownload.zip(zos: ZipOutputStream, paths: MutableList<String>, zipFile: File) {
    zos.useSuspending {
        for (path in paths) {
            val fileToZip = File(path)
            // Two paths with the same file name make a duplicate entry name, which ZipOutputStream
            // rejects with a ZipException.
            val zipEntry = ZipEntry(fileToZip.name)
            // setLastModifiedTime needs API 26.
            if (Build.VERSION.SDK_INT < 26)
                zipEntry.time = fileToZip.lastModified()
            else
                zipEntry.lastModifiedTime = FileTime.from(fileToZip.lastModified(), TimeUnit.MILLISECONDS)
            zos.putNextEntry(zipEntry)
            copyFileToZip(FileInputStream(fileToZip), zos)
            zos.closeEntry()
            d("Zipped $zipEntry from $path to ${zipFile.path}")
        }
    }
}
