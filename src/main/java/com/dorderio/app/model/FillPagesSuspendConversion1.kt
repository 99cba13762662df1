package com.dorderio.app.model

/** Runs a plain page callback where a suspending one is expected. */
internal suspend fun fillPagesSuspendConversion1(callback: (Project) -> Unit, project: Project) {
    // Just invokes the callback; nothing here suspends or switches thread.
    callback(project)
}
