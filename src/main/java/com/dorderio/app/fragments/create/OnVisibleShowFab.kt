/*
 * Callback that posts a cmdShowFab event for the add button with zero delay, but only while the
 * screen is user-visible and Logger2.isActive returns true.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.util.Logger2

internal class OnVisibleShowFab(private val screen: Create) : () -> Unit {
    override fun invoke() {
        if (screen.userVisible) {
            if (Logger2.isActive(screen))
                Event("cmdShowFab", projects.button.add.key).postDelayed(0L)
        }
    }
}
