package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config

/**
 * The handling every toolbar activity gives an app event that its own onEventMainThread (or a
 * screen's) leaves unhandled: the activity listener's turn, then the automation and background
 * removal commands.
 */
fun ToolbarActivity.handleEvent(event: Event) {
    Config.activityListener?.onEvent(event, this)
    handleAutomationAndBackgroundRemovalEvents(event)
}
