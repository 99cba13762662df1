/*
 * Dialog callback that reports payment success for the product again and ignores the dialog
 * argument.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal class UnlockRetryAction(private val iab: SubscriptionIab, private val product: String) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        iab.passPaymentSuccess(product)
    }
}
