/*
 * Click handler that deletes the held project using the held activity and ignores the dialog
 * argument.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.DialogInterface

internal class ConfirmDeleteYes(private val project: VideoProject, private val activity: Activity) : (DialogInterface)->Unit {
    override fun invoke(dialog: DialogInterface) {
        project.delete(activity)
    }
}
