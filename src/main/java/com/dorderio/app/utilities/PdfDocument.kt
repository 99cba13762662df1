package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import com.dorderio.app.activity.main.compressJpegTo
import com.dorderio.app.model.Size
import com.dorderio.app.network.openPdf
import java.io.Closeable
import java.io.File

/**
 * A PDF opened to read its pages' layout ([fillPagesFromDocument]) with the framework's
 * PdfRenderer: a rendered page is written as "<index>.jpg" into [folder], where the project's
 * pages show it from. Sizes are in points.
 */
class PdfDocument(file: File, private val folder: File, password: String?) : Closeable {

    /** A rendered page: its size in points, and its bleed and slug (none: the framework's renderer reads no page boxes). */
    class PageRenderResult(val size: Size, val bleed: RectF = RectF(), val slug: RectF = RectF())

    private val renderer = file.openPdf(password)

    fun getPageCount(): Int = renderer.pageCount

    /** The size of page [index] in points; its image is written too (as [renderPage]), where the project's page shows it from. */
    fun getPageSize(index: Int = 0): Size = renderPage(index).size

    /** Renders page [index] (at 96 dpi) into [folder] as "<index>.jpg". */
    fun renderPage(index: Int = 0): PageRenderResult = renderer.openPage(index).use { page ->
        val scale = 96f / 72f
        val bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1), (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        try {
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            folder.mkdirs()
            bitmap.compressJpegTo(File(folder, "$index.jpg").outputStream())
        } finally {
            bitmap.recycle()
        }
        PageRenderResult(Size(page.width, page.height))
    }

    override fun close() {
        renderer.close()
    }
}
