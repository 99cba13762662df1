/*
 * A predicate that is true only for a Project whose status equals the apiValue of the given
 * ConversionStatus; any other ProjectItem gives false.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem

class ProjectStatusMatcher(private val status: ConversionStatus) : (ProjectItem) -> Boolean {
    override fun invoke(project: ProjectItem) = (project as? Project)?.status == status.apiValue
}
