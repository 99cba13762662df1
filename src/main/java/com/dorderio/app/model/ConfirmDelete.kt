/*
 * Sets up a delete-confirmation dialog in which the positive button deletes the project through
 * the activity and the negative one does nothing.
 */
package com.dorderio.app.model

import android.app.Activity
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ConfirmDelete(private val project: VideoProject, private val activity: Activity) : (AlertBuilder<*>)->Unit {
    override fun invoke(d: AlertBuilder<*>) {
        with(d) {
            positiveButton(R.string.action_delete, ConfirmDeleteYes(project, activity))
            negativeButton(android.R.string.cancel, ConfirmDeleteCancel)
        }
    }
}
