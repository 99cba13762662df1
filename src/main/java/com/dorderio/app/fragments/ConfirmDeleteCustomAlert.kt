/*
 * Supplies a delete confirmation dialog's buttons, deleting the captured post through the schedule
 * on confirm and doing nothing on cancel, the same as ConfirmDeleteAlert.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ConfirmDeleteCustomAlert(private val schedule: Schedule, private val post: ScheduledPost) : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(R.string.action_delete) { schedule.deletePost(post) }
        it.negativeButton(android.R.string.cancel) {}
    }
}
