/*
 * Connection check callback that hides the progress and shows the error text and refresh button.
 * It picks terrible_failure when the internet is available, since the failure is then not a
 * connection problem, and please_check_your_connection otherwise.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.widget.TextView
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.presentations.R

class SetupTemplatesUnlockedShowError(val outer: SetupTemplatesUnlocked) : (Boolean) -> Unit {
    override fun invoke(isInternetAvailable: Boolean) {
            outer.setProgressVisibility(View.GONE)
            outer.requireView().findViewById<TextView>(ViewIds.tvError).visibility = View.VISIBLE
            outer.requireView().findViewById<View>(ViewIds.bRefresh).visibility = View.VISIBLE
            outer.requireView().findViewById<TextView>(ViewIds.tvError).setText(if (isInternetAvailable) R.string.terrible_failure else R.string.please_check_your_connection)
    }
}
