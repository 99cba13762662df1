/*
 * Starts the print export for the project it is invoked with, through Projects.startExport.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project

class PrintExportHandler(private val projects: Projects) : (Project) -> Unit {
    override fun invoke(project: Project) {
        projects.startExport(project, ExportFlow.PRINT)
    }
}
