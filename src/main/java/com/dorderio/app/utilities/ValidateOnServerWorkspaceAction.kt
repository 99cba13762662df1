/*
 * Dialog callback that opens a purchase support feedback form with details included, using the
 * activity behind the stored context; without one it does nothing.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import com.android.billingclient.api.Purchase
import com.dorderio.core.base.getActivity

internal class ValidateOnServerWorkspaceAction(
    private val context: Context,
    private val purchase: Purchase,
    private val orderId: String
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // The prefilled message gets a fixed reason, the purchase's original JSON and the failed
        // order id.
        getActivity(context)?.let { activity ->
            showFeedbackForm(activity, Support.PURCHASE, includeDetails = true, prefilledMessage = {
                it.put("reason", "payment_issue_wrong_workspace")
                it.put("purchase_json", purchase.originalJson)
                it.put("failed_google_order", orderId)
            })
        }
    }
}
