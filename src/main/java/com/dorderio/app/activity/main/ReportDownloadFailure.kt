/*
 * Shows a download-failure notification with the project id, the file name with its extension and
 * the export request's toString() text.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.DesignEditorActivity.ExportRequest
import com.dorderio.app.model.Project
import com.dorderio.app.network.FileNotificationService

fun DesignEditorActivity.reportDownloadFailure(project: Project, nameWithExtension: String, export: ExportRequest) =
    FileNotificationService.downloadNotifications.showDownloadFailure(project.projectId.toString(), nameWithExtension, export.toString())
