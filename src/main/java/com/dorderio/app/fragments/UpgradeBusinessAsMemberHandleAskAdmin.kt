/*
 * Asks the company admin for payment on the member's behalf. On success it shows a non-cancelable
 * confirmation dialog, waits 3.5 seconds and finishes the activity; on failure it shows the
 * request error.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.setArgs
import com.dorderio.presentations.R
import kotlinx.coroutines.delay

internal suspend fun UpgradeBusinessAsMember.handleAskAdminClickResult() {
    val result = repository.requestPayment(activeCompanyId)
    // Automatically close the screen
    result.success {
        Logger2.getToolbarActivity(this)?.showDialogFragment(DialogScreen.SUCCESS.create().setArgs(
            "argTitle" to R.string.request_has_been_sent,
            "argSubtitle" to R.string.your_request_to_the_admin_etc_sent_successfully
        ), cancelable = false)

        delay(3500)

        activity?.finish()
    }
    result.failure { showRequestError() }
    // This runs after either branch, so on success the progress indicator is hidden only after the
    // delay and the finish call.
    setMainProgressVisibility(View.GONE)
}
