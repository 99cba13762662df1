/*
 * Opens the right editor for a tapped project. Raw PDFs go through the PDF import-and-edit path.
 * Any other project posts an editor-teardown event and then starts DesignEditorActivity with the
 * project's cache key.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.utilities.importAndEditPdf
import org.jetbrains.anko.intentFor
import com.dorderio.app.model.Event

class CellEditPressOpenEditor(private val project: ProjectItem, private val projects: Projects) {
    suspend operator fun invoke() {
        if ((project as Project).isRawPdf) {
            projects.toolbarActivity?.importAndEditPdf(project, projects.dataKey, false, true)
        } else {
            Event("cmdDestroyEditor").postDelayed(0L)

            // Returns without starting anything when no activity is attached.
            val intent = projects.activity?.intentFor<DesignEditorActivity>("argProject" to project.getCacheKey()) ?: return

            projects.startActivity(intent)
        }
    }
}
