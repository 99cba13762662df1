/*
 * Callback handed to withCurrentProjectDetails by the more button; it opens the project menu,
 * doing nothing once the listener is gone.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.model.ProjectItem

internal class ProjectViewHolderMenuListener<T>(private val holder: ProjectViewHolder<T>) : (ProjectItem) -> Unit where T : AnimatedPreview<ProjectItem>, T : ProjectViewHolder.SelectionListener {
    override fun invoke(project: ProjectItem) {
        holder.listener?.onProjectMenu(project)
    }
}
