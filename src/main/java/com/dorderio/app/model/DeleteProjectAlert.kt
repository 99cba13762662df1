/*
 * Fills the delete alert: delete runs DeleteProjectConfirm, cancel does nothing, and a
 * make-private button running DeleteProjectMakePrivate is added only for projects that are not
 * already private.
 */
package com.dorderio.app.model

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class DeleteProjectAlert(private val project: Project, private val activity: ToolbarActivity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.action_delete, DeleteProjectConfirm(project, activity))

        if (!project.isPrivate)
            b.neutralButton(R.string.make_private, DeleteProjectMakePrivate(project, activity))

        b.negativeButton(android.R.string.cancel, DeleteProjectCancel)
    }
}
