/*
 * Predicate matching only items equal to the given project, for list filtering.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ProjectItem

internal class DeleteProjectFilter(private val project: ProjectItem) : (ProjectItem) -> Boolean {
    override fun invoke(child: ProjectItem) = child == project
}
