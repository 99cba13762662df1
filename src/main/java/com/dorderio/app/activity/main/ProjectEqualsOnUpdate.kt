/*
 * Predicate that is true for items equal to the stored project.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ProjectItem

internal class ProjectEqualsOnUpdate(val project: ProjectItem) : (ProjectItem) -> Boolean {
  override fun invoke(it: ProjectItem) = it == project
}
