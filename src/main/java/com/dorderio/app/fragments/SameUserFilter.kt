/*
 * Predicate that is true when a team member's id equals the held member's id.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.TeamMember

class SameUserFilter(private val item: TeamMember) : (TeamMember) -> Boolean {
    override fun invoke(user: TeamMember): Boolean {
        return user.id == item.id
    }
}
