/*
 * Shows a screen with no toolbar whose only content is a dialog asking the user to update the app.
 * A local flag, shared by the update-now action and the dismiss listener, decides whether
 * dismissing the dialog finishes the activity.
 */
package com.dorderio.app

import android.os.Bundle
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialog
import com.dorderio.app.utilities.runWithActivity
import com.dorderio.presentations.R

class PleaseUpdateActivity: ContainerActivity() {

    override val toolbarMode get() = ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Closing the dialog without choosing to update also closes this screen
        var finishOnDismiss = true

        showDialog(alertCompat(
            this,
            R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing,
            null
        ) {
            d(R.string.update_now) {
                // Clearing the flag stops the dismiss listener from calling finish, and leaves
                // that to the runWithActivity block below.
                finishOnDismiss = false
                runWithActivity { finish() }
            }
            b(R.string.update_later) { }
        })?.apply {
            setCanceledOnTouchOutside(false)

            setOnDismissListener {
                if (finishOnDismiss)
                    finish()
            }
        }
    }
}
