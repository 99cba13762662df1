/*
 * Team member predicate that accepts every member.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.TeamMember

internal object UserActionAlwaysTrue : (TeamMember) -> Boolean {
    override fun invoke(it: TeamMember) = true
}
