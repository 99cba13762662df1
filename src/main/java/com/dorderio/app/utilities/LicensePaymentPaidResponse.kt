/*
 * Handles the reply to a paid checkout. If the reply reports paid and the active company holds the
 * upsell model's role, the upsell price is zeroed and credits, views and checkout are refreshed.
 * Otherwise the payment state is reset and the loader hidden. assertOnline then gets a checkout
 * retry and a callback that, on true, offers a retry or a purchase feedback form carrying the
 * response status and roles.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showDialogWithButtons
import com.dorderio.presentations.R
import org.json.JSONObject

@Suppress("NAME_SHADOWING")
private fun LicensePayment.handlePaidResponse(response: ApiResponse<Any?>, paid: Boolean, joResponse: JSONObject, joParams: JSONObject) {
    // The active company is only looked up when the reply says paid, so an unpaid reply always
    // takes the failure branch.
    val paidUser = if (paid) getActiveCompany() else null

    if (paidUser != null && paidUser.hasRole(getUpsellModel())) {
        upsellPrice = 0.0
        updateCredits()
        updateViews()
        checkoutItems(true)
    } else {
        setPaymentState(false)
        loadingView?.let { setVisibilityWithTint(View.GONE, it) }

        assertOnline(activity, response.error, {
            completeCheckout(joResponse, joParams)
        }) {
            if (it) {
                // The dialog may be null when there is no activity, the button keys are applied either way
                (activity?.alertCompat(
                    getString(R.string.something_went_wrong_please_contact_s, getTextResource(R.string.premium_at_app_com)),
                    null
                ) {
                    d(R.string.retry) { completeCheckout(joResponse, joParams) }
                    e(getString(R.string.contact_s, SupportInfo.getContact())) {
                        Logger2.d("Stripe subscription purchase failed, sending feedback")

                        activity?.showFeedbackForm(Support.PURCHASE, force = true, headerGenerator = { json ->
                            json.put("roles_http_status", response.status)
                            val result = response.result
                            json.put(
                                "roles_http_result",
                                if (result is JSONObject) result.optJSONArray("roles") ?: result else result?.toString()
                            )
                        })
                    }
                }).showDialogWithButtons(upgrade.button.retry.key, negativeButtonKey = feedback.button.contact.key)
            }
        }
    }
}
