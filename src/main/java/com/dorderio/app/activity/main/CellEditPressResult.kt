/*
 * Completion callback for an edit press that ends in a video part or an error. It closes the
 * progress dialog only if the heavy-processing flag was set, then hides the main spinner. After
 * that it either opens the video editor at that part or reports the failure.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.showErrorDialog
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.io.IOException
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class CellEditPressResult(
    private val heavyProcessing: Ref.BooleanRef,
    private val projects: Projects,
    private val project: ProjectItem
) : Lambda<Unit>(2), Function2<VideoPart?, Throwable?, Unit> {

    override fun invoke(part: VideoPart?, e: Throwable?) {
        if (heavyProcessing.element) {
            // The listener is cleared before dismissing, so this dismissal in code does not run
            // the cancel handling.
            projects.progressDialog?.setOnDismissListener(null)
            projects.dismissProgressDialog()
        }

        projects.setMainProgressVisibility(View.GONE)

        if (part != null) {
            val holder = with(projects) { project.findProjectViewHolder() }

            // No editor opens when the project's cell has no view holder.
            if (holder != null) {
                val project = project as VideoProject

                projects.openVideoEditor(project) {
                    // argPart is the part's index in the project's parts, or -1 if the part is not
                    // in that list.
                    putExtra("argPart", project.parts.indexOf(part))
                }
            }
        } else if (e is IOException) {
            projects.showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
        } else if (e != null) {
            projects.activity.showErrorDialog()
        } else {
            // A null part with a null error means the request was cancelled.
            projects.showFragmentToastRes(R.string.request_cancelled)
        }
    }
}
