/*
 * Wraps a Project callback so it accepts a ProjectItem, casting before calling.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem

internal class PdfPagesAction(val action: (Project) -> Unit) : (ProjectItem) -> Unit {
  override fun invoke(it: ProjectItem) = action(it as Project)
}
