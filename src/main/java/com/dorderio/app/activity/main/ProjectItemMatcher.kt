/*
 * Predicate that matches a ProjectItem equal to the given project, using the item's equals.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem

class ProjectItemMatcher(private val project: Project) : (ProjectItem) -> Boolean {
    override fun invoke(it: ProjectItem): Boolean = it == project
}
