package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import java.io.File

/**
 * Opens the PDF of [project], or returns null if it can't be opened or has no pages.
 */
internal suspend fun mergedPdfSuspend(context : Context, project : Project): PdfFile? {
    // A missing or wrongly protected file gives null, so the project is dropped from the merge.
    val pdfDocument = openPdf(context, File(project.getRawPdfPath()), project.getRawPdfPassword())
        ?: return null
    // Empty documents count as unusable too.
    return if (pdfDocument.pageCount() > 0) pdfDocument else {
        pdfDocument.close()
        null
    }
}
