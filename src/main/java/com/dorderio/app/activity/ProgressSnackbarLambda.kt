/*
 * Inflates the progress snackbar layout into the view it is given and passes it to
 * updateProgressBar with progress 0.
 */
package com.dorderio.app.activity

import android.view.View
import android.view.ViewGroup
import com.dorderio.core.util.inflateInto
import com.dorderio.presentations.R

class ProgressSnackbarLambda(private val activity: TemplateAutomationActivity) : (View) -> Unit {
    override fun invoke(p1: View) {
        (p1 as? ViewGroup)?.run {
            TemplateAutomationActivity.updateProgressBar(0, inflateInto(R.layout.snackbar_progress, true))
        }
    }

}
