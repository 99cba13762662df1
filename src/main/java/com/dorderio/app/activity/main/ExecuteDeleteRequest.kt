/*
 * Acts on the payment reply that the warning log names as payment/profiles/me, received before an
 * account is deactivated or deleted. Error values are sorted into iTunes-related messages, other
 * messages and an already-cancelled marker. Only a success or already-cancelled reply with no
 * error messages marks subscriptions as cancelled in preferences and sends the DELETE for the
 * user, and the reply to that DELETE goes to handleDeleteResponse. Any other outcome hides
 * progress and shows an alert chosen by the mix of errors.
 */
package com.dorderio.app.activity.main

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getOrderIds
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getStrings
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putStrings
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.showCompat
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * deactivateOnly picks the reason tag and the error text, and later decides whether the DELETE
 * adds hard=true.
 */
suspend fun SettingsActivity.executeDeleteRequest(deactivateOnly: Boolean, response: ApiResponse<JSONObject>) {
    val baseReason = if (deactivateOnly) "deactivate_account" else "delete_account"
    val errorMessage = if (deactivateOnly) R.string.could_not_deactivate_account else R.string.could_not_delete_account
    val errors = response.result?.optJSONObject("errors")

    val knownErrors = mutableSetOf<String>()
    val otherErrors = mutableSetOf<String>()

    // True only when the result holds a non-empty success array; a missing result or array gives a
    // null length and therefore false.
    val hasSuccess = (response.result as? JSONObject)?.optJSONArray("success")?.length().let { it != null && it > 0 }

    // A 204 with no body counts as already cancelled; an error value of exactly "Already
    // cancelled" sets this flag too.
    var wasAlreadyCanceled = response.status == 204 && response.result == null

    errors?.keys()?.forEach {
        val error = errors.optString(it)

        if (error == "Already cancelled")
            wasAlreadyCanceled = true
        else if (error.contains("iTunes", true))
            knownErrors += error
        else
            otherErrors += error
    }

    // Already-cancelled entries go into neither set. For example, errors {a: "Already cancelled"}
    // with no success array still passes this check.
    if ((hasSuccess || wasAlreadyCanceled) && knownErrors.isEmpty() && otherErrors.isEmpty()) {
        getUserPreferences().apply {
            putBoolean("prefsKeyCancelledInApp", true)
            // The cancelled-order list is set to the ids from getOrderIds combined with the
            // foreign and account-hold order lists.
            putStrings(
                "prefsKeyCancelledOrderIds",
                getOrderIds() + getStrings("prefsKeyForeignOrderIds") + getStrings("prefsKeyAccountHoldOrderIds")
            )
        }
        // Disables the cancel-subscription preference; if the preference is not found, ?. skips
        // the assignment.
        findPreferenceAndSetTitle<Preference>(R.string.key_cancel_subscription, null)?.isEnabled = false

        // Deactivation sends DELETE to business/users/me and a full delete adds ?hard=true. The
        // completion passes the reply, with the same reason and error text, to
        // handleDeleteResponse.
        FirestarterK<JSONObject>(
            url = "business/users/me${if (deactivateOnly) "" else "?hard=true"}",
            server = ServerConfig.baseUrl(),
            method = MethodType.DELETE,
            completion = { response: ApiResponse<JSONObject> ->
                handleDeleteResponse(response, deactivateOnly, baseReason, errorMessage)
            }
        )
    } else {
        logWarning("payment/profiles/me returned ${response.status}: ${response.result}")
        hideProgress()

        when {
            knownErrors.isNotEmpty() && otherErrors.isEmpty() -> // Known errors only
                alertCompat(ExecuteDeleteErrors(knownErrors)).showCompat()?.findViewById<View>(android.R.id.message).let {
                    val message = it as? TextView
                    message?.movementMethod = LinkMovementMethod.getInstance()
                }
            // Also reached when known and other errors are mixed, because any non-null result
            // lands here.
            response.result != null -> { // Unknown errors
                showContactErrorDialog(message = errorMessage, onContactClick = ExecuteDeleteFeedback(this, baseReason, response))
            }
            else -> {
                // The dialog appears only when userNeedsToGoOnline returns false. The tag carries
                // the reason and the status, for example
                // cancel_all_subscriptions_delete_account_500.
                if (!userNeedsToGoOnline())
                    if (response.isError)
                        showSuggestContactDialog("cancel_all_subscriptions_${baseReason}_${response.status}", getTextResource(errorMessage))
                    else
                        showContactErrorDialog("cancel_all_subscriptions_${baseReason}_${response.status}", message = errorMessage)
            }
        }
    }
}
