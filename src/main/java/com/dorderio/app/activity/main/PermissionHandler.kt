/*
 * Opens the PDF merge screen for a project if both the external storage read and write permissions
 * check out.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.core.util.Logger2

class PermissionHandler(private val projects: Projects) : (Project) -> Unit {
    override fun invoke(project: Project) {
        if (Logger2.checkPermissions(projects, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), 9001)) {
            projects.showMergePdfScreen(project)
        } else {
            // Otherwise the pending fields hold the project, a null format and pendingUserPdfs set
            // to true, which PdfExportHandler leaves false.
            projects.pendingProject = project
            projects.pendingExportFormat = null
            projects.pendingUserPdfs = true
        }
    }
}
