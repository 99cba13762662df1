/*
 * Sets up an alert builder with two buttons, exactly as CheckIfNeedsUpdateAlert does. The positive
 * button calls openInStore on the held activity, and the negative button does nothing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

class CheckIfNeedsUpdateInformAlert(val activity: Activity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.positiveButton(R.string.update_now) {
            activity.openInStore()
        }
        alertCompat.negativeButton(R.string.update_later) { }
    }
}
