/*
 * Handles the Project produced by a PDF convert action by clearing the stored convert status and
 * then exporting it, listing it for a merge, or showing a toast. An instance is passed around as a
 * plain function that takes a nullable Project; a null project only clears the status.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.exportProject
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.base.remove
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

internal class ExecuteCallback(private val files: ConvertFiles, private val action: PdfConvertService.Action) : (Project?) -> Unit {
    override fun invoke(pdfProject: Project?) {
        // Returns before touching preferences or the status when files is not alive.
        if (!files.isAlive) return

        getUserPreferences().remove("prefsKeyConvertStatus")
        files.updateStatus(null)

        if (pdfProject != null) {
            if (action.exportFormat != null) {
                // A split needs at least two pages, so a one-page project only gets a toast and is
                // not exported.
                if (action == PdfConvertService.Action.SPLIT_PDF && pdfProject.pages.size < 2)
                    files.showFragmentToastRes(R.string.pdf_has_only_one_page_and_cannot_be_split)
                else if (!files.exportProject(pdfProject, action.exportFormat, files.screenName)) { // Keep the project and format of the pending export
                    files.pendingExportProject = pdfProject
                    files.pendingExportFormat = action.exportFormat
                }
            } else if (action == PdfConvertService.Action.MERGE_PDF)
                files.showUserPdfs(action, pdfProject)
            else
                throw IllegalStateException()
        }
    }
}
