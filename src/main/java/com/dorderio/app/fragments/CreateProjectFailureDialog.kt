package com.dorderio.app.fragments

import a0.b.a.a_2
import android.view.View
import com.dorderio.presentations.R

/**
 * Sets up the failure popup with retry and cancel buttons; progress is hidden while the user
 * chooses.
 */
class CreateProjectFailureDialog(val outer: CreateProjectFromTemplateHandler, val reason: String) : (a_2) -> Unit {
    override fun invoke(popup: a_2) {
        popup.a(R.string.retry, RetryHandler(this))
        popup.d(android.R.string.cancel, CancelHandler)
        outer.templates.setProgressState(View.GONE)
    }
}
