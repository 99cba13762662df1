/*
 * Dialog callback that opens subscription settings for the stored product; it ignores the dialog
 * and does nothing if no activity is found.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import com.dorderio.core.base.getActivity

internal class ValidateOnServerProductAction(
    private val context: Context,
    private val product: String?
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        getActivity(context)?.let {
            openSubscriptionSettings(it, product)
        }
    }
}
