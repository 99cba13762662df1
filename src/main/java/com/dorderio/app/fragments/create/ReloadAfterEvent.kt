/*
 * Forces TemplateAutomation to initialize when no pager exists, then notifies the visible
 * fragments.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.TemplateAutomation

suspend fun Formats.reloadAfterEvent() {
    if (pager == null)
        TemplateAutomation.initialize(activity ?: return, force = true)

    notifyVisibleFragments()
}
