package com.dorderio.app.utilities

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.appContextOrNull
import java.io.File
import java.util.Collections

/*
 * What the editor's photo uploader (network/EditorUploader) uses around its uploads: the running
 * uploaders, the folder the resized copies are written to, and the image steps before an upload.
 */

/** The uploaders that are uploading now (added when an uploader starts, removed when it stops). */
val runningUploaders: MutableSet<EditorUploader> = Collections.synchronizedSet(LinkedHashSet())

fun addUploader(uploader: EditorUploader) {
    runningUploaders += uploader
}

fun removeUploader(uploader: EditorUploader) {
    runningUploaders -= uploader
}

/**
 * The folder the uploader writes the (resized, rotated) copies of the photos into before they go
 * out; made when missing. Null while the app has no context or the folder cannot be made. The
 * uploader deletes it when it stops.
 */
fun uploadCacheDir(): File? {
    val folder = File(appContextOrNull?.cacheDir ?: return null, "editor_uploads")
    return folder.takeIf { it.isDirectory || it.mkdirs() }
}

/** The extension the uploaded copy of this photo gets: the media's own, "jpg" when it has none. */
fun Media.getFileExtension(): String = fileExtension ?: "jpg"

/** This bitmap scaled to [width] x [height] (see resizeBitmap: this bitmap must not be used afterwards). */
fun Bitmap.scaleBitmap(width: Int, height: Int): Bitmap = resizeBitmap(this, width, height)

/** Writes [bitmap] into this folder as [filename] (see saveBitmapToFile). */
fun File.saveBitmapToFile(bitmap: Bitmap, filename: String, quality: Int): File = saveBitmapToFile(bitmap, filename, this, quality)
