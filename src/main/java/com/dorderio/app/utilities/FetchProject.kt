package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Project
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain

/** Fetches the project from the server while [owner] lives; [callback] gets it, or null when it could not be read. */
fun fetchProject(owner: Any?, projectId: String, callback: suspend (Project?) -> Unit) {
    launchOnMain(getLifecycleScope(owner)) {
        callback(Dorderio.designRepository.getProject(projectId))
    }
}

/** Fetches the project with [encodedId] again, with its pages; [callback] runs once it has been read. */
fun Context.fetchProjectPages(encodedId: String, callback: suspend (Project) -> Unit) =
    fetchProject(this, encodedId) { project -> project?.let { callback(it) } }
