/*
 * Follows the same completion flow as MediaSelectedResult, with two differences: it holds the
 * fragment strongly, and it opens the project through openVideoProject(project, null) rather than
 * the upsell path.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.showUnknownError
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.io.IOException
import kotlin.jvm.internal.Ref

class SetItemsMediaSelectedResult(
    private val heavyProcessing: Ref.BooleanRef,
    private val userProjects: UserProjects
) : (VideoProject?, Throwable?) -> Unit {

    override fun invoke(project: VideoProject?, e: Throwable?) {
        if (heavyProcessing.element) {
            // The listener is removed before dismissing so that the listener set by
            // SetItemsMediaStarter does not run on this dismissal.
            userProjects.progressDialog?.setOnDismissListener(null)
            userProjects.dismissProgressDialog()
        }
        userProjects.setMainProgressVisibility(View.GONE)
        if (project != null) {
            userProjects.updateOrInsertProject(project, add = true)
            userProjects.openVideoProject(project, null)
        } else if (e is IOException)
            userProjects.showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
        else if (e != null)
            userProjects.activity.showUnknownError()
        else
            userProjects.showFragmentToastRes(R.string.request_cancelled)
    }
}
