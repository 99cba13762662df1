/*
 * Tests whether a project item equals the stored project, for use as a predicate.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectItem

internal class UserProjectsUpdateOrInsertProjectMatching(private val project: ProjectItem) : (ProjectItem) -> Boolean {
    override fun invoke(it: ProjectItem) = it == project
}
