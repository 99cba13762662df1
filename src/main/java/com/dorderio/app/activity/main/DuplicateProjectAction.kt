package com.dorderio.app.activity.main

import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.VideoFormats
import android.view.View
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.uiThread
import java.util.concurrent.CancellationException

/**
 * Duplicates a video project with its files and parts, then reports success or failure on the UI
 * thread.
 */
class DuplicateProjectAction(
    private val project: VideoProject,
    private val position: Int
) : suspend (AsyncContext<Projects>) -> Unit {
    override suspend fun invoke(c: AsyncContext<Projects>) {
        var error: Throwable? = null

        try {
            val newProject = VideoProject().apply {
                // A title starting with the source id is replaced by the new project's own id, so
                // the copy never carries the old id.
                title = if (!project.title.startsWith(project.id)) {
                    // A "name-123" title loses its numeric suffix
                    if (Regex(".+?-[0-9]+").matches(project.title)) {
                        project.title.substringBeforeLast('-')
                    } else {
                        project.title
                    }
                } else {
                    id
                }
                lastModifiedMs = project.lastModifiedMs
                timestampMs = project.timestampMs

                // Copy every file the source project has, keeping its modification time
                for (locale in VideoFormats.extensionForMimeType.values.toSet()) {
                    // If the activity is gone, the whole apply block returns early: the copy is
                    // left partly built, never saved, and neither callback runs.
                    if (project.hasFile(c.weakRef.get()?.activity ?: return, locale)) {
                        val oldFile = project.fileFor(c.weakRef.get()?.activity ?: return, locale)
                        val newFile = fileFor(c.weakRef.get()?.activity ?: return, locale)
                        oldFile.copyTo(newFile, overwrite = true)
                        newFile.setLastModified(oldFile.lastModified())
                    }
                }

                // Parts are cloned so edits to the copy never reach the source project.
                parts = project.parts.map { it.clone() }.toMutableList()

                setStickerElements(project.getStickerElementsJson())
                persist(addId = true, addDate = false)
            }

            uiThread(c, duplicateProjectUi(position, newProject))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a duplication
            // failure.
            if (e is CancellationException) throw e

            Logger2.printThrowable(6, e)
            error = e
        }

        // The failure callback runs outside the catch, so an error thrown by the success callback
        // is not caught here.
        if (error != null)
            uiThread(c, duplicateProjectFailed(error))
    }
}

/** [uiThread] in the argument form this file calls it in. */
private suspend fun <T> uiThread(c: AsyncContext<T>, f: suspend (T) -> Unit) = c.uiThread(f)

/** The copy is stored: it goes after the source at [position], in the stored video list and on screen ([addDuplicateToPrefs]). */
private fun duplicateProjectUi(position: Int, newProject: VideoProject): suspend (Projects) -> Unit = { projects ->
    projects.addDuplicateToPrefs(position, newProject)
}

/** The copy failed: the progress goes and the error is offered for reporting ([showDuplicateError]). */
private fun duplicateProjectFailed(error: Throwable): suspend (Projects) -> Unit = { projects ->
    projects.showDuplicateError(error)
}
