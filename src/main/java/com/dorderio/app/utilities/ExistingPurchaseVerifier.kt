/*
 * Takes product details and purchases, updates the purchase state held by SubscriptionIab, and
 * then either processes one existing purchase or finishes verification. Kept purchases are
 * appended to the active list, and a candidate is chosen through four searches, each looser than
 * the last. If a candidate exists and isNotLoggedIn holds, order IDs and SKUs are saved before
 * processPurchase. Otherwise products are refreshed, andDo runs, verification completes and a
 * pending item may be opened.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.L
import com.dorderio.core.util.logTag

internal class ExistingPurchaseVerifier(private val iab: SubscriptionIab, private val andDo: (() -> Unit)?) : (List<SkuDetails>, List<Purchase>) -> Unit {

        // Whether a purchase is added to the active purchases
        private fun keepPurchase(p: Purchase) =
            p.purchaseState == Purchase.PurchaseState.PENDING || p.orderId in iab.cancelledOrderIds || p.orderId in iab.accountHoldOrderIds
                    || iab.isAnnualPlan && usePlans && p.skus.none { sku -> ".business." in sku }
                    || (iab.isMonthlyPlan || hasMicroAppFlavor || isVideoFlavor || isPdfFlavor) && usePlans && p.skus.none { sku -> ".pro." in sku }
                    || iab.isSubscriptionActive && !p.d()

        override fun invoke(productDetails: List<SkuDetails>, purchases: List<Purchase>) {
            with(iab) {
                // Only SKUs of orders on account hold are used, and they replace ownedSkus rather
                // than being merged into it.
                ownedSkus = purchases.asSequence().filter { it.orderId in accountHoldOrderIds }.flatMap(Purchase::getSkus).toList()

                // filterTo appends to the existing active list when there is one, so purchases
                // kept by earlier calls stay in it.
                activePurchases = purchases.filterTo(activePurchases ?: ArrayList(), ::keepPurchase)

                if (!isSignedIn()) {
                    clearPurchaseState()
                    handleProductDetails(productDetails)
                }

                // With neither plan flag set, any SKU not starting with "credits.1" matches,
                // because substringBeforeLast('.') turns "credits.1.1" into "credits.1".
                fun skuTest(sku: String) = when {
                    isAnnualPlan -> sku in AppInfo.annualPlanSkus()
                    isMonthlyPlan -> sku in AppInfo.monthlyPlanSkus()
                    else -> !sku.startsWith("credits.1.1".substringBeforeLast('.'))
                }

                // Whether no active purchase has the same order ID
                fun isNew(purchase: Purchase) = activePurchases?.none { it.orderId == purchase.orderId } ?: true

                // Prefers purchased items, then items in an unspecified state, then any non-pending purchase of a matching item
                val purchase = purchases.firstOrNull {
                    it.d() && it.purchaseState == Purchase.PurchaseState.PURCHASED
                            && (!isAnnualPlan && !isMonthlyPlan || it.skus.any(::skuTest)) && isNew(it)
                } ?: purchases.firstOrNull {
                    it.d() && it.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE
                            && (!isAnnualPlan && !isMonthlyPlan || it.skus.any(::skuTest)) && isNew(it)
                } ?: purchases.firstOrNull {
                    // The last two searches drop the d() check and require a matching SKU. Only
                    // the third excludes cancelled orders, so the fourth can still pick a
                    // cancelled one.
                    it.purchaseState != Purchase.PurchaseState.PENDING && it.orderId !in cancelledOrderIds
                            && it.skus.any(::skuTest) && isNew(it)
                } ?: purchases.firstOrNull {
                    it.purchaseState != Purchase.PurchaseState.PENDING && it.skus.any(::skuTest) && isNew(it)
                }

                // If the user is logged in, even a found candidate takes the else branch.
                if (purchase != null && isNotLoggedIn) {
                    L.d("$logTag found existing purchase")

                    val cancelled = purchase.orderId in cancelledOrderIds
                    if (cancelled)
                        Prefs.remove(userPreferences, "prefsKeyCancelledInApp")

                    // The order IDs of all purchases are stored, not just the chosen one's, and
                    // null IDs are skipped.
                    Prefs.putStringSet(userPreferences, "prefsKeyOrderIds", purchases.mapNotNull { it.orderId }.toSet())

                    // This goes to the default preferences, not userPreferences, as a union with
                    // the products already purchased.
                    Prefs.putStringSet(Prefs.preferences(null), "prefsKeyPurchasedProducts", purchasedProducts + purchases.flatMap { it.skus })

                    // The details used are those of the first SKU that skuDetails resolves, or
                    // null if none does.
                    processPurchase(purchase, purchase.skus.firstNotNullOfOrNull { sku -> skuDetails(sku) }, cancelled)
                } else {
                    L.d("$logTag no existing purchases")

                    refreshProducts()

                    andDo?.invoke()
                    onPurchasesVerified()

                    // The item is opened only if some product's g() equals it, and it is cleared
                    // from the activity and its intent first.
                    findActivity()?.itemName.let { itemName ->
                        if (itemName != null && productDetails.isNotEmpty() && productDetails.any { it.g() == itemName }) {
                            findActivity()?.itemName = null
                            findActivity()?.intent?.removeExtra("item")
                            openItem(itemName)
                        }
                    }
                }
            }
        }
    }
