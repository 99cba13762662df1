/*
 * When the fragment is visible to the user and active, posts an event for the add button: show
 * when hasExtraBottomPadding is true, hide otherwise. Nothing is posted in any other case.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.util.isActive

class VisibleFabUpdate(private val userProjects: UserProjects) : () -> Unit {
    override fun invoke() {
        if (userProjects.userVisible && isActive(userProjects))
            Event(
                if (userProjects.hasExtraBottomPadding()) "cmdShowFab" else "cmdHideFab",
                projects.button.add.key
            ).postDelayed(0L)
    }
}
