/*
 * Shows the failure toast for any Throwable it receives; the throwable's details are not shown.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

internal class ShowFeedbackFailure(private val activity: DesignEditorActivity) :
    Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        activity.showToastRes(R.string.terrible_failure)
    }
}
