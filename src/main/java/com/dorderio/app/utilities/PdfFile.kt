package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import java.io.Closeable
import java.io.File

/**
 * A PDF file opened for reading its pages (the framework's PdfRenderer). Pages are written out
 * with PdfDocument as images of the rendered page, so text in written files is not selectable.
 */
class PdfFile internal constructor(
    val file: File,
    private val descriptor: ParcelFileDescriptor,
    private val renderer: PdfRenderer
) : Closeable {

    fun pageCount(): Int = renderer.pageCount

    /**
     * Writes every page to its own PDF beside the source ("name-1.pdf", "name-2.pdf" ...); null
     * when a page could not be rendered or written.
     */
    fun split(): Array<File>? = try {
        Array(pageCount()) { index ->
            File(file.parentFile, "${file.nameWithoutExtension}-${index + 1}.pdf").also { out ->
                val document = PdfDocument()
                try {
                    writePage(index, document, 1)
                    out.outputStream().use { document.writeTo(it) }
                } finally {
                    document.close()
                }
            }
        }
    } catch (t: Throwable) {
        logException(6, t)
        null
    }

    /** Adds page [index] of this file to [document] as its page [pageNumber]. */
    internal fun writePage(index: Int, document: PdfDocument, pageNumber: Int) {
        renderer.openPage(index).use { page ->
            // Rendered at twice the page's point size, then drawn into a page of the same size.
            val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
            try {
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                val written = document.startPage(PdfDocument.PageInfo.Builder(page.width, page.height, pageNumber).create())
                written.canvas.drawBitmap(bitmap, null, Rect(0, 0, page.width, page.height), null)
                document.finishPage(written)
            } finally {
                bitmap.recycle()
            }
        }
    }

    override fun close() {
        renderer.close()
        descriptor.close()
    }
}

/**
 * Opens [file] for reading its pages, with [password] when it is protected; null when the file is
 * missing, not a PDF, or the password does not open it.
 */
@Suppress("UNUSED_PARAMETER")
fun openPdf(context: Context?, file: File, password: String?): PdfFile? {
    if (!file.exists())
        return null

    val descriptor = try {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (t: Throwable) {
        logException(6, t)
        return null
    }

    return try {
        val renderer = if (!password.isNullOrEmpty() && Build.VERSION.SDK_INT >= 35)
            PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
        else
            PdfRenderer(descriptor)
        PdfFile(file, descriptor, renderer)
    } catch (t: Throwable) {
        descriptor.close()
        logException(6, t)
        null
    }
}

/**
 * Writes the pages of all [documents], in order, into one PDF named [name] beside the first of
 * them, and closes them; [requested] is how many files were asked for (some may have been left
 * out as unreadable). Throws when there is nothing to merge.
 */
fun mergeDocuments(documents: List<PdfFile>, requested: Int, name: String): File {
    require(documents.isNotEmpty()) { "No readable PDF to merge" }
    logDebug("Merging ${documents.size} of $requested PDFs into $name")

    val out = File(documents.first().file.parentFile, if (name.endsWith(".pdf", true)) name else "$name.pdf")
    val merged = PdfDocument()

    try {
        var pageNumber = 1
        for (pdf in documents)
            for (index in 0 until pdf.pageCount())
                pdf.writePage(index, merged, pageNumber++)

        out.outputStream().use { merged.writeTo(it) }
    } finally {
        merged.close()
        documents.forEach { it.close() }
    }

    return out
}
