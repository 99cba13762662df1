package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/*
 * The store's subscription settings (validateOnServer's alert for a business purchase that does not fit the
 * workspace opens them through ValidateOnServerProductAction).
 */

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
