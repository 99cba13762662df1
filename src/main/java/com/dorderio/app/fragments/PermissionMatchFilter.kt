/*
 * Predicate that is true for a Permission whose email equals the held team member's email.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Permission
import com.dorderio.app.model.TeamMember

class PermissionMatchFilter(private val item: TeamMember) : (Permission) -> Boolean {
    override fun invoke(permission: Permission): Boolean {
        return permission.email == item.email
    }
}
