package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.ioDispatcher
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.withContext

/**
 * Writes [bitmap] as a PNG preview file for [template] and returns the file's URI.
 *
 * @receiver The fragment generating this preview for [template]
 * @param template The template this image is being generated as a preview of
 * @param position The position of the page being captured within the document, used for the file name in the editor
 * @param bitmap The image to write as a PNG file
 */
suspend fun GeneratedTemplates.savePreview(
    template: RestrictedTemplate,
    position: Int,
    bitmap: Bitmap
): String {
    // In the editor each page gets its own file named after the page, so position must index
    // template.pages; otherwise one file per template name, overwritten on each call.
    val file = File(
        RestrictedTemplate.previewDirectory(),
        "${if (isInEditor) template.pages[position].pageName else template.name}.png"
    )
    // The stream is opened on the IO dispatcher, after switching to it.
    // PNG is lossless, so the quality value 100 is ignored; use closes the stream even if compress
    // throws.
    withContext(ioDispatcher) {
        @Suppress("BlockingMethodInNonBlockingContext")
        val out = FileOutputStream(file)
        out.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file.fileToUri().toString()
}
