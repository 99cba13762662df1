/*
 * Finishes deactivation or deletion from the reply to the DELETE sent by executeDeleteRequest.
 * Progress is hidden first. On success, deactivation shows a toast and logs the user out, while a
 * full delete records the deletion in preferences and shows the deleted state. Any other status
 * may show a contact dialog.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import org.json.JSONObject

suspend fun SettingsActivity.handleDeleteResponse(
    response: ApiResponse<JSONObject>,
    deactivateOnly: Boolean,
    baseReason: String,
    errorMessage: Int
) {
    hideProgress()
    when {
        // A 206 counts as success only for deactivation; a full delete answered with 206 goes to
        // the error branch.
        response.status == 204 || (deactivateOnly && response.status == 206) -> {
            if (deactivateOnly) {
                showToastRes(R.string.profile_deactivated)
                logOut(LogOutFlow.ACTIVE, true)
            } else {
                getUserPreferences().putBoolean("prefsKeyDeletedInApp", true)
                showDeleted()
            }
        }
        else ->
            if (!userNeedsToGoOnline())
                if (response.isError)
                    // Unlike the payment step, this tag has no cancel_all_subscriptions_ prefix,
                    // for example deactivate_account_500.
                    showSuggestContactDialog("${baseReason}_${response.status}", getTextResource(errorMessage))
                else
                    showContactErrorDialog("${baseReason}_${response.status}", message = errorMessage)
    }
}
