/*
 * Switches to the main dispatcher and posts a project-refresh event with no delay.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

internal suspend fun TemplateAutomation.notifyRefreshProjects() = withContext(mainDispatcher) {
    Event("cmdRefreshProjects").postDelayed(0L)
}
