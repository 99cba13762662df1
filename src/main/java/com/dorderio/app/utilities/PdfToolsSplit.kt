/*
 * Opens the project's raw PDF with its stored password, splits it and returns the results as
 * files.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.useSuspending
import java.io.File

internal suspend fun splitPdf(context: Context, project: Project, pages: IntArray, format: ExportFormat, newPassword: String, setPassword: Boolean, flattenAnnotations: Boolean, flattenRedactions: Boolean, flattenForms: Boolean): Array<File>? {
    // If the document fails to open, the function returns null and no split happens.
    val pdf = openPdf(context, File(project.getRawPdfPath()), project.getRawPdfPassword()) ?: return null

    // Runs on the IO dispatcher and closes the document afterwards
    return pdf.useSuspending {
        it.split()
    }
}
