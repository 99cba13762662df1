package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity

/** Hands an event a screen left unhandled to its activity's common handling (see [handleEvent]). */
fun ToolbarActivity.handleCommonEvent(event: Event) = handleEvent(event)
