/*
 * Reacts to a pager by filling a project's pages when the pager has a toolbar activity. If the
 * processed project has printable pages, its cacheKey goes into the intent as argProject and the
 * activity is recreated. Otherwise the main progress is hidden and a failure toast is shown. With
 * no activity but a fragment, it logs an error, hides progress on a ScreenFragment and shows the
 * same toast.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.logError
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

class RenderPagerAction(private val project: Project) : (Pager) -> Unit {
    override fun invoke(pager: Pager) {
        pager.toolbarActivity.let { activity ->
            if (activity != null) {
                fillPagesAsync(activity, project, reload = { project ->
                    if ((project?.printablePageCount ?: 0) > 0) {
                        // Update the intent with the processed project and recreate the activity
                        pager.toolbarActivity?.apply {
                            intent.putExtra("argProject", project?.cacheKey)
                            recreate()
                        }
                    } else {
                        pager.toolbarActivity?.let {
                            it.setMainProgressVisibility(View.GONE)
                            showToastRes(it, R.string.we_could_not_process_your_request_at_this_time)
                        }
                    }
                })
            } else {
                // The fragment path never renders, it only reports failure. A pager with neither
                // an activity nor a fragment is ignored.
                pager.fragment.let { fragment ->
                    if (fragment != null) {
                        logError("UNWANTED PDF RENDERING CASE, PLEASE PASS A CUSTOM IMPLEMENTATION OF reload = { ... } HANDLING PAGER FRAGMENTS")

                        (fragment as? ScreenFragment)?.setMainProgressVisibility(View.GONE)

                        showFragmentToastRes(fragment, R.string.we_could_not_process_your_request_at_this_time)
                    }
                }
            }
        }
    }
}
