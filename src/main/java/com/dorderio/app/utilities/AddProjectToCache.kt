/*
 * Adds a project to the fragment's activity through addProject under the given folder and marks it
 * selected.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.model.addProject

internal fun addProjectFromImage(fragment: Fragment, project: Project, folderId: Long) {
    addProject(fragment.activity, project, folderId = folderId, select = true)
}
