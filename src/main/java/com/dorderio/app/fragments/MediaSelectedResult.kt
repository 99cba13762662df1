/*
 * Completion callback for selected media. It closes the heavy-processing dialog if one was shown,
 * hides the spinner, then stores and opens the new video project or shows a missing-file,
 * unknown-error or cancelled message. The fragment is held weakly, so nothing runs once it is
 * gone.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.showUnknownError
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class MediaSelectedResult(
    private val fragmentRef: WeakReference<UserProjects>,
    private val heavyProcessing: Ref.BooleanRef
) : (VideoProject?, Throwable?) -> Unit {

    override fun invoke(project: VideoProject?, e: Throwable?) {
        fragmentRef.get()?.run {
            if (heavyProcessing.element) {
                // Clearing the listener first keeps the dismiss listener set by
                // MediaSelectedStarter from running on this dismissal.
                progressDialog?.setOnDismissListener(null)
                dismissProgressDialog()
            }
            setMainProgressVisibility(View.GONE)

            if (project != null) {
                updateOrInsertProject(project, add = true)
                openVideoProjectOrUpsell(project)
            } else if (e is IOException)
                showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
            else if (e != null)
                activity.showUnknownError()
            else
                showFragmentToastRes(R.string.request_cancelled)
        }
    }
}
