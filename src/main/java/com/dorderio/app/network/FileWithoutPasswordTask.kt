/*
 * Bundles these arguments so that invoking it later calls copyWithoutPassword on the PDF with the
 * project's password and URL.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import java.io.File

class FileWithoutPasswordTask(
    private val service: PdfMergeService,
    private val pdf: File,
    private val project: Project,
    private val prefs: SharedPreferences
) {
    suspend operator fun invoke() = pdf.copyWithoutPassword(service, project.password, project.url, prefs)
}
