/*
 * Confirming the delete alert starts the project's server-and-feed deletion, giving the same
 * activity as both arguments.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity

internal class DeleteProjectConfirm(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        project.deleteProjectOnServerAndFromFeed(activity, activity)
    }
}
