/*
 * Handles a failed data fetch: hides the progress indicator, shows the refresh button if the
 * layout has one, then shows the error.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.utilities.showError
import com.dorderio.presentations.R

class FetchDataShowError(private val activity: TemplateAutomationActivity) : () -> Unit {
    override fun invoke() {
        activity.setProgressVisibility(View.GONE)
        activity.findViewById<View>(R.id.bRefresh)?.visibility = View.VISIBLE
        activity.showError()
    }
}
