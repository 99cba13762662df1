/*
 * Opens the design editor on a project. It passes the project's cache key and every page index, 0
 * up to the page count minus one, as the pages to print.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import org.jetbrains.anko.internals.AnkoInternals

class EditorLauncher(private val projects: Projects) : (Project) -> Unit {
    override fun invoke(project: Project) {
        val intent = projects.activity?.let {
            AnkoInternals.createIntent(
                it, DesignEditorActivity::class.java,
                "argProject" to project.getCacheKey(),
                "argPrintPages" to project.pages.indices.toList().toIntArray()
            )
        }
        // With no attached activity, no intent is built and nothing starts.
        if (intent != null) projects.startActivity(intent)
    }
}
