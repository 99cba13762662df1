/*
 * Clears the loading flag and waits five seconds. It then sets the title if dataPosition still
 * equals position, or else moves the manager to that page.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.HomeSection
import kotlinx.coroutines.delay

private suspend fun TemplatesOverview.TemplateSectionViewHolder.updateTitleAfterDelay(item: HomeSection, position: Int, manager: TemplatesOverview) {
    item.isLoading = false
    delay(5000)
    if (position == dataPosition)
        titleView.text = item.title
    else
        manager.setPage(position)
}
