/*
 * Opens the downgrade screen, passing subscription purchases when billing yields them and null
 * otherwise. downgrade connects to billing while a progress dialog shows; on a good result with a
 * live activity, the in-app messages callback goes to CancelSubscriptionStep, which may query
 * subscription purchases before opening the screen. The context is held only through a
 * WeakReference across these asynchronous callbacks.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.presentations.R
import java.lang.ref.WeakReference

/**
 * RedirectTarget.DOWNGRADE: with the progress showing, the Play Store shows its messages about the
 * subscription first; [CancelSubscriptionStep] then opens the downgrade screen (GUESS: without the
 * store, the screen opens without the purchases).
 */
fun downgrade(context: Context, andDo: (() -> Unit)?) {
    val contextRef = WeakReference(context)
    val iab = BillingHelper()
    context.getToolbarActivity()?.showProgressDialog(R.string.loading)
    iab.startConnection(context, null) { result ->
        val activity = getActivity(contextRef.get())
        if (PurchaseChecks.isOk(result) && activity != null)
            iab.showInAppMessages(activity, CancelSubscriptionStep(contextRef, iab, andDo))
        else {
            // The connection is closed here before falling back to the screen without purchases.
            iab.endConnection()
            openDowngradeActivity(contextRef, andDo, null)
        }
    }
}

class CancelSubscriptionStep(
    private val contextRef: WeakReference<Context>,
    private val iab: BillingHelper,
    private val andDo: (() -> Unit)?
) : (String?) -> Unit {

    override fun invoke(uToken: String?) {
        val c = contextRef.get()

        // Purchases are queried only with a non-null token and when the context is gone, the
        // dialog is showing, or no toolbar activity exists; a null toolbar activity counts as
        // showing.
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
