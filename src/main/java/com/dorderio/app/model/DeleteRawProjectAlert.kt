/*
 * Fills a delete alert like DeleteProjectAlert, except the make-private button is left out for raw
 * PDF projects as well as private ones; delete runs DeleteRawProjectConfirm and cancel does
 * nothing.
 */
package com.dorderio.app.model

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class DeleteRawProjectAlert(private val project: Project, private val activity: ToolbarActivity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.action_delete, DeleteRawProjectConfirm(project, activity))

        if (!project.isPrivate && !project.isRawPdf)
            b.neutralButton(R.string.make_private, DeleteRawProjectMakePrivate(project, activity))

        b.negativeButton(android.R.string.cancel, DeleteRawProjectCancel)
    }
}
