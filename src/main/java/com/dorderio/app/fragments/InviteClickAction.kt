/*
 * Runs the invite button's click handling from code, as if it were tapped.
 */
package com.dorderio.app.fragments

class InviteClickAction(private val holder: Team.AddAndSearchUsersViewHolder) : () -> Unit {
    override fun invoke() {
        holder.bInvite.callOnClick()
    }
}
