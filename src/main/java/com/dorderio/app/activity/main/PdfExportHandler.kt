/*
 * Exports a project as a PDF through exportProject, tagged with the screen's dataKey.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.exportProject

class PdfExportHandler(private val projects: Projects) : (Project) -> Unit {
    override fun invoke(project: Project) {
        val exportFormat = ExportFormat.PDF

        // When exportProject returns false, the pending fields keep the project and the PDF
        // format, with pendingUserPdfs cleared.
        if (!projects.exportProject(project, exportFormat, projects.dataKey)) {
            projects.pendingProject = project
            projects.pendingExportFormat = exportFormat
            projects.pendingUserPdfs = false
        }
    }
}
