/*
 * On dialog dismissal, finishes the helper's current activity, if there is one.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class UpgradeDismissHandler(
    private val subscriptionIab: SubscriptionIab
) : (DialogInterface) -> Unit {

    override fun invoke(d: DialogInterface) {
        subscriptionIab.findActivity()?.finish()
    }
}
