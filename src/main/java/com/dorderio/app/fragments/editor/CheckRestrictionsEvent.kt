package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event

/**
 * Posts the event announcing that restrictions were loaded for the project.
 */
internal suspend fun checkRestrictionsEvent(order: PageOrder) {
    // A delay of 0 still posts the event instead of handling it inline.
    Event("cmdRestrictionsLoaded", longValue = order.project.template, data = order.restrictions).postDelayed(0)
}
