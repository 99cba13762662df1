/*
 * Hands the callback the project, or null when its printable page count is negative.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

internal suspend fun fillPagesCallbackForProject(callback: suspend (Project?) -> Unit, project: Project) = callback(
    if (project.printablePageCount < 0)
        null
    else
        project
)
