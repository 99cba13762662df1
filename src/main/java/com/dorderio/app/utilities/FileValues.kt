package com.dorderio.app.utilities

import com.dorderio.core.util.parseDoubleOrNull
import java.io.File

private const val BYTES_PER_MB = 1024.0 * 1024.0

/** The file's size in megabytes (0 when it doesn't exist). */
fun File.sizeInMb(): Double = length() / BYTES_PER_MB

val File.fileSizeMb: Double get() = sizeInMb()

/** The file's bytes as Base64 text, or null when it can't be read (see base64StringFromImageFile). */
fun File.readAsBase64(): String? = base64StringFromImageFile(this)

fun File.toBase64(): String? = base64StringFromImageFile(this)

/** The number in this text (a decimal comma is accepted), or null. */
fun String.parseFloatOrNull(): Float? = parseDoubleOrNull(this)?.toFloat()

/** [url] with its image size folder replaced by [folder] (see replaceImageSubPath). */
fun replaceSizeFolder(url: String, folder: String): String = url.replaceImageSubPath(folder)
