/*
 * Completion callback for a project download: it always hides the progress view, then passes the
 * project to updateProject on the activity only when one came back.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProject

internal class ExportOptionsDownload(private val exportOptions: ExportOptions) : (Project?) -> Unit {
    override fun invoke(project: Project?) {
        exportOptions.setProgressVisibility(View.GONE)

        if (project != null)
            exportOptions.activity.updateProject(project)
    }
}
