package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.getToolbarActivity
import java.lang.ref.WeakReference

class CancelSubscriptionStep(
    private val contextRef: WeakReference<Context>,
    private val iab: BillingHelper,
    private val andDo: () -> Unit
) : (String?) -> Unit {

    /**
     * Purchases are queried only with a token and when the context is gone or a dialog shows;
     * otherwise it finishes with null purchases.
     */
    override fun invoke(uToken: String?) {
        val c = contextRef.get()

        if ((c == null || c.getToolbarActivity()?.isDialogShowing != false) && uToken != null)
            iab.queryInventory(
                subsSkus = SkuLists.getSkus(),
                callback = { _, _, purchases ->
                    iab.endConnection()

                    openDowngradeActivity(
                        contextRef,
                        andDo,
                        purchase = purchases
                    )
                }
            )
        else
            openDowngradeActivity(
                contextRef,
                andDo,
                purchase = null
            )
    }

}
