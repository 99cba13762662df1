/*
 * Finishes loading the project behind an edited or duplicated scheduled post. It hides the
 * progress and stores the project, then does one of three things: shows an error, warns that the
 * post's page is gone, or opens SchedulePostActivity with the project's cache key, the post as
 * JSON, the date and the duplicate flag.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.updateProject
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Date

/**
 * Handles the project loaded for editing [thisEdit]: opens the post editor, or warns when the design is gone.
 */
fun Schedule.handleEditProject(
    project: Project?,
    thisEdit: ScheduledPost,
    date: Date?,
    duplicate: Boolean
) {
    // Progress is hidden first, so it disappears on every outcome, including the error branch.
    setMainProgressVisibility(View.GONE)

    if (project != null)
        updateProject(activity, project)

    if (project == null) {
        showError()
    } else if (!project.pages.any { it.id == thisEdit.pageId }) {
        // Reached when no page of the loaded project has the post's pageId; the toast appears when
        // editing and when duplicating.
        showFragmentToastRes(R.string.this_design_does_not_exist_anymore)
        // When duplicating, nothing opens after the toast, while a plain edit still opens the
        // editor.
        if (!duplicate)
            activity?.let {
                AnkoInternals.createIntent(
                        it,
                        SchedulePostActivity::class.java,
                        "argProject" to project.getCacheKey(),
                        "item" to thisEdit.toJson(),
                        "DATE" to date,
                        "DUPLICATING" to duplicate
                )
            }?.let { startActivity(it) }
    } else {
        // With a null activity, no intent is built and nothing starts.
        activity?.let {
            AnkoInternals.createIntent(
                    it,
                    SchedulePostActivity::class.java,
                    "argProject" to project.getCacheKey(),
                    "item" to thisEdit.toJson(),
                    "DATE" to date,
                    "DUPLICATING" to duplicate
            )
        }?.let { startActivity(it) }
    }
}
