/*
 * Dialog button task that ignores the dialog and opens subscription settings for the optional
 * product.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface

class AccountHoldOpenListener(private val context: Context, private val product: String? = null) : Task<DialogInterface> {
    override fun invoke(dialog: DialogInterface) {
        openSubscriptionSettings(context, product)
    }
}
