/*
 * Runs when heavy media work begins. It sets the shared flag, shows a progress dialog whose
 * message is "downloading" when a Call exists and "processing" otherwise, and attaches a dismiss
 * listener that holds the flag and the Call.
 */
package com.dorderio.app.fragments

import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

class MediaSelectedStarter(
    private val heavyProcessing: Ref.BooleanRef,
    private val userProjects: UserProjects
) : Function1<okhttp3.Call?, Unit> {

    override fun invoke(it: okhttp3.Call?) {
        heavyProcessing.element = true
        userProjects.showProgress(
            R.string.this_may_take_a_while,
            if (it != null)
                R.string.downloading_file
            else
                R.string.processing
        )
        // The final argument here is 0, whereas SetItemsMediaStarter passes 1.
        userProjects.progressDialog?.setOnDismissListener(HeavyProcessingDismissListener(heavyProcessing, it, 0))
    }
}
