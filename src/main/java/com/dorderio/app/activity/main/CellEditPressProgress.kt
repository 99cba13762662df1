/*
 * Runs when an edit press needs heavy work. It sets the shared flag and shows a progress dialog
 * that reads as downloading when a network call is given and as processing otherwise. Dismissing
 * the dialog is tied to that call.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.HeavyProcessingDismissListener
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import okhttp3.Call

class CellEditPressProgress(
    private val heavyProcessing: Ref.BooleanRef,
    private val projects: Projects
) : Lambda<Unit>(1), Function1<Call?, Unit> {

    override fun invoke(call: Call?) {
        heavyProcessing.element = true

        projects.showProgress(R.string.this_may_take_a_while, if (call != null) R.string.downloading_file else R.string.processing)

        projects.progressDialog?.setOnDismissListener(HeavyProcessingDismissListener(heavyProcessing, call, 2))
    }
}
