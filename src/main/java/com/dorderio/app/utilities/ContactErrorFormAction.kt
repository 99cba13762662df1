/*
 * Opens the feedback form with extra fields. The reason is always included. The formatted error is
 * included only when one was given.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.Logger2

class ContactErrorFormAction(
    private val activity: Activity,
    private val reason: String,
    private val error: Throwable?
) : () -> Unit {
    override fun invoke() {
        activity.showFeedbackForm(extras = {
            it.put("reason", reason).apply {
                if (error != null) put("error", Logger2.format(error))
            }
        })
    }
}
