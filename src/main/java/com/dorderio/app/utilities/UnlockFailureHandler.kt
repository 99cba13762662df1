/*
 * Runs after an unlock attempt. When confirmed is true, it shows an alert saying something went
 * wrong, with a retry action and a contact option. Choosing contact opens a feedback form filled
 * with the failed response's status code and body. It then schedules the activity to finish.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.logTag
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.setDialogButtons
import com.dorderio.core.util.showAlertDialog
import com.dorderio.presentations.R
import org.json.JSONObject

class UnlockFailureHandler(
    private val subscriptionIab: SubscriptionIab,
    private val product: String,
    private val result: ApiResponse<Any?>
) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        // A false confirmation does nothing, and no dialog is shown.
        if (confirmed) {
            subscriptionIab.run {
                val act = findActivity()
                // Without an activity, no alert is built and null is passed on to
                // setDialogButtons.
                val alertDialog = if (act != null) {
                    alertCompat(
                        act,
                        getString(
                            R.string.something_went_wrong_please_contact_s,
                            R.string.premium_at_app_com.getTextResource()
                        ),
                        null
                    ) {
                        d(R.string.retry, UnlockRetryAction(subscriptionIab, product))

                        e(
                            getString(
                                R.string.contact_s,
                                AppInfo.contactName()
                            )
                        ) { _ ->
                            Logger2.d("${logTag} purchase cancelled, sending feedback")

                            findActivity()?.showFeedbackForm(Support.PURCHASE, includeDetails = true) {
                                findActivity().hideProgress()

                                // The payload records a fixed reason and the status code of the
                                // response kept from construction.
                                it.put("reason", "payment_issue")
                                    .put("roles_http_status", result.code)
                                val body = result.body

                                // For a JSON body only its roles array is sent, falling back to
                                // the whole body when that key is missing or not an array. Any
                                // other body is sent as its string form, or null.
                                if (body is JSONObject) {
                                    it.put(
                                        "roles_http_result",
                                        body.optJSONArray("roles") ?: result.body
                                    )
                                } else {
                                    it.put("roles_http_result", (body as? Any)?.toString())
                                }
                            }

                            // Finishing is scheduled through runDelayed with 3000, separately from
                            // the form callback, so it does not wait for the form to complete.
                            runDelayed(3000) {
                                findActivity()?.finish()
                            }
                        }
                    }.showAlertDialog()
                } else {
                    null
                }

                // The button keys are applied even when alertDialog is null.
                setDialogButtons(alertDialog, upgrade.button.retry.key, feedback.button.contact.key)
            }
        }
    }
}
