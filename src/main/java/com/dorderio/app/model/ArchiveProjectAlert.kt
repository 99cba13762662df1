/*
 * Fills an Anko alert with two buttons: archive runs ArchiveProjectConfirm for the held project
 * and activity, and cancel runs the no-op ArchiveProjectCancel.
 */
package com.dorderio.app.model

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ArchiveProjectAlert(private val project: Project, private val activity: ToolbarActivity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.archive, ArchiveProjectConfirm(project, activity))
        b.negativeButton(android.R.string.cancel, ArchiveProjectCancel)
    }
}
