/*
 * Copies the file stream's remaining bytes into the zip stream's current entry, inside
 * useSuspending.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.useSuspending
import java.io.FileInputStream
import java.util.zip.ZipOutputStream

internal suspend fun copyFileToZip(fis: FileInputStream, zos: ZipOutputStream) = fis.useSuspending { it.copyTo(zos) }
