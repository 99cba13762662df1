package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import org.rm3l.maoni.common.contract.Handler
import org.rm3l.maoni.common.model.Feedback

/** A filled-in feedback form, as the form library hands it over. */
typealias FeedbackEntry = Feedback

/**
 * The app's side of the feedback form library's handler: [validate] checks the form before it is
 * sent, [onSuccess] receives the filled-in form, [onCreate] sets the form's views up once shown.
 */
interface FeedbackHandler : Handler {
    fun validate(view: View): Boolean

    fun onSuccess(form: FeedbackEntry)

    fun onCreate(view: View)

    override fun validateForm(rootView: View): Boolean = validate(rootView)

    /** The form is handed on and closes. */
    override fun onSendButtonClicked(feedback: Feedback): Boolean {
        onSuccess(feedback)
        return true
    }

    override fun onCreate(rootView: View, savedInstanceState: Bundle?) = onCreate(rootView)
}

/** Closes the feedback form's screen this context belongs to. */
fun android.content.Context.finishFeedback() {
    com.dorderio.core.base.getActivity(this)?.finish()
}
