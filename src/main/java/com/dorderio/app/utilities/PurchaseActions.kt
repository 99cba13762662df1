package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.Purchase
import com.dorderio.core.base.getActivity
import org.json.JSONObject

/*
 * Purchase support actions: the buttons of validateOnServer's alert for a business purchase that does not
 * fit the workspace, and the store's subscription settings.
 */

/** Opens the support form with the order and the purchase in the ticket. */
internal class ContactSupportAction(
    private val context: Context?,
    private val purchase: Purchase,
    private val orderId: String?
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val activity = context as? Activity ?: context?.getActivity() ?: return
        activity.contactSupport(
            "payment_issue",
            data = JSONObject().put("order_id", orderId).put("purchase", JSONObject(purchase.originalJson))
        )
    }
}

/** Opens the store's page of the subscription to [product], where it can be cancelled. */
internal class CancelSubscriptionAction(
    private val context: Context?,
    private val product: String?
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        openSubscriptionSettings(context ?: return, product)
    }
}

/**
 * Opens the store's subscription settings, on the page of [product] when one is given (the page
 * showAccountHoldDialog opens too).
 */
fun openSubscriptionSettings(context: Context, product: String?) {
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse(
            if (product != null) "https://play.google.com/store/account/subscriptions?sku=$product&package=${context.packageName}"
            else "https://play.google.com/store/account/subscriptions"
        )
    )
    if (context !is Activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
