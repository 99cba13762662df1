/*
 * Handles the server's answer to a receipt validation and picks the next step from its HTTP status
 * code. Codes below 300 count as success and lead to showing the cancellation or recording the
 * purchase and starting the unlock flow. Other codes end processing and branch by code. All calls
 * run in subscriptionIab's scope.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.logTag

class ReceiptValidationHandler(
    private val subscriptionIab: SubscriptionIab,
    private val cancelled: Boolean,
    private val purchase: Purchase,
    private val productDetails: SkuDetails,
    private val isSubscription: Boolean,
    private val justPurchased: Boolean
) : (ApiResponse<Any?>) -> Unit {

    override fun invoke(result: ApiResponse<Any?>) {
        subscriptionIab.run {
            val code = result.code

            // Retry bookkeeping and error details are set from every response, before branching on
            // success or failure.
            setRetryCount(code)
            setErrorDetails(result.body)

            refreshProducts()

            if (code < 300) {
                // Acknowledgement needs both a non-cancelled order and isSubscriptionActive
                // returning true.
                if (!cancelled && isSubscriptionActive())
                    acknowledgePurchase(purchase)

                Logger2.w("${logTag} purchase validation successful${if (cancelled) ", but order was cancelled" else ""}")
                onPurchaseUpdated(null)
                if (cancelled) {
                    setProcessing(false, productDetails)
                    showCancelled()
                } else {
                    Prefs.putBoolean(Prefs.getPreferences(null), "prefsKeyMadePurchase", true)
                    findActivity()?.provideUserConsent(true)
                    onPurchaseValidated(purchase, productDetails)

                    // runWhenReady gets isUpgradeRequired as its condition, a callback that may
                    // retry validation with the unlock result, and a trailing block that passes
                    // the purchase to the billing helper.
                    runWhenReady(findActivity(), { isUpgradeRequired }, { unlockResult ->
                        onPurchaseUpdated(purchase)
                        retryPurchase(purchase, productDetails, justPurchased, result, unlockResult) {
                            validateReceipt(purchase, productDetails, cancelled, justPurchased)
                        }
                    }) {
                        getBillingHelper().handlePurchase(purchase, PurchaseListener())
                        refreshPurchaseState()
                    }
                }
            } else {
                if (code == 402)
                    Logger2.info("${logTag} purchase expired")

                setProcessing(false, productDetails)

                // A cancelled order is reported only on 409: cancelled with 500 skips this,
                // cancelled with 409 does not.
                if (!cancelled || code == 409)
                    onPurchaseUpdated(purchase)

                val fragment = asScreenFragment()
                // This is checked first, so a hidden screen gets no dialog and no retry, whatever
                // the code.
                if (fragment != null && !fragment.userVisible) {
                    Logger2.d("${logTag} purchase failed and screen is not yet visible")

                    findActivity().ensureOnline { }
                } else if (isSubscription && code == 409) {
                    Logger2.d("${logTag} purchase conflict")

                    showAlreadyTiedDialog(purchase)

                    // Only a just-made purchase adds its order id to the foreign set; an older
                    // conflicting purchase only gets the dialog.
                    if (justPurchased)
                        getUserPreferences().let {
                            Prefs.putStringSet(it, "prefsKeyForeignOrderIds", Prefs.getStringSet(it, "prefsKeyForeignOrderIds") + getOrderId(purchase))
                        }
                } else if (!justPurchased && code == 400) {
                    Logger2.d("${logTag} old purchase bad request, permanently disabling purchase device wide")

                    getPurchases()?.remove(purchase)

                    Prefs.putStringSet(Prefs.getPreferences(null), "prefsKeyInvalidOrderIds", Prefs.getStringSet(Prefs.getPreferences(null), "prefsKeyInvalidOrderIds") + getOrderId(purchase))
                    onPurchaseUpdated(null)
                } else {
                    // Everything else retries with the same arguments, for example 402, 500, or
                    // 409 on a non-subscription.
                    retryPurchase(purchase, productDetails, justPurchased, unlockResult = result) {
                        validateReceipt(purchase, productDetails, cancelled, justPurchased)
                    }
                }
            }
        }
    }
}
