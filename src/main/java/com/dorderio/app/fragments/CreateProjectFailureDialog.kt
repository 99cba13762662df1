/*
 * Sets up the create-project failure popup with a Retry button, which starts the connection-check
 * chain, and a Cancel button that does nothing. It hides the progress indicator while the popup
 * waits for a choice.
 */
package com.dorderio.app.fragments

import org.jetbrains.anko.AlertBuilder
import android.view.View
import com.dorderio.presentations.R

class CreateProjectFailureDialog(val outer: CreateProjectFromTemplateHandler, val reason: String) : (AlertBuilder<*>) -> Unit {
    override fun invoke(popup: AlertBuilder<*>) {
        popup.positiveButton(R.string.retry, RetryHandler(this))
        popup.negativeButton(android.R.string.cancel, CancelHandler)
        outer.templates.setProgressState(View.GONE)
    }
}
