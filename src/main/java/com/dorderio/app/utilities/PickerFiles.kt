package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import java.io.File
import java.util.UUID

/** The text up to [marker] (without it); the whole text when it holds no [marker]. E.g. a page URL cut at "/tab/". */
fun String.truncateAt(marker: String): String = substringBefore(marker)

/**
 * A new, not yet existing file in the cache's folder for picked content (the folder fileFrom
 * copies content URIs into) that a picked file can be copied to; null while the fragment has no
 * context.
 */
fun Fragment.newTempFile(): File? {
    val folder = File(context?.cacheDir ?: return null, "temp_content_uri_folder")
    folder.mkdirs()
    return File(folder, "temp_${UUID.randomUUID()}")
}

/**
 * A new, not yet existing file in the cache's folder for picked content (as [newTempFile], for an
 * activity); null when that folder cannot be made.
 */
fun android.content.Context.tempFile(): File? {
    val folder = File(cacheDir, "temp_content_uri_folder")
    if (!folder.isDirectory && !folder.mkdirs()) return null
    return File(folder, "temp_${UUID.randomUUID()}")
}
