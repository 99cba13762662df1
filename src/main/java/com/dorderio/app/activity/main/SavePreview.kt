/*
 * Writes the page preview as a JPEG named by the page id into the preview folder. It then stores
 * the current page and the file's URI string in pendingPageMove, which onPreviewFinished clears on
 * error.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.app.model.Page
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.toUri
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileOutputStream

suspend fun DesignEditorActivity.savePreview(page: Page, canvasBitmap: Bitmap) {
    // A later preview of the same page overwrites this file.
    val file = File(RestrictedTemplate.previewFolder(), "${page.id}.jpg")
    val s = file.outputStream()
    s.useSuspending {
        canvasBitmap.writeBitmap(it)
    }
    pendingPageMove = currentPage to file.toUri().toString()
}

/** Writes this bitmap to [out] as JPEG ([compressCanvasPreview]). */
private fun Bitmap.writeBitmap(out: FileOutputStream): Boolean = compressCanvasPreview(out, this)
