/*
 * Copies the zip stream's current entry, up to its end, into the output stream, inside
 * useSuspending.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.useSuspending
import java.io.OutputStream
import java.util.zip.ZipInputStream

internal suspend fun copyZipEntry(fos: OutputStream, zis: ZipInputStream) = fos.useSuspending { zis.copyTo(it) }
