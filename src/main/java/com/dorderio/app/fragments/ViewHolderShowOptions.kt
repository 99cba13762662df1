/*
 * Forwards an index to schedule.showPostOptions, together with the captured holder's itemView.
 */
package com.dorderio.app.fragments

internal class ViewHolderShowOptions(private val schedule: Schedule, private val holder: Schedule.ViewHolder) : (Int) -> Unit {
    override fun invoke(i: Int) {
        schedule.showPostOptions(i, holder.itemView)
    }
}
