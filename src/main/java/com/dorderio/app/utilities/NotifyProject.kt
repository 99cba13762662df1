/*
 * Calls a suspending project callback with the given project and suspends until it returns.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

suspend fun (suspend (Project) -> Unit).withProject(project: Project) {
    this(project)
}
