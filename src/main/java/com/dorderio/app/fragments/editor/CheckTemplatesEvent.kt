package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event

/**
 * Posts the event announcing the restricted template, if one is loaded.
 */
internal suspend fun checkTemplatesEvent(order: PageOrder) {
    // Nothing is posted when no restricted template is loaded.
    order.restrictedTemplate?.let {
        Event("cmdRestrictedTemplateLoaded", it).postDelayed(0)
    }
}
