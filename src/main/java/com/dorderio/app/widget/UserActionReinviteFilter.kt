/*
 * Accepts a team member only when it is not the current user and has an email.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.TeamMember

internal object UserActionReinviteFilter : (TeamMember) -> Boolean {
    override fun invoke(it: TeamMember) = !it.isCurrentUser && it.email != null
}
