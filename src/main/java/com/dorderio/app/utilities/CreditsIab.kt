/*
 * Sells credit packs through Google Play billing or a card payment dialog, then checks that the
 * server actually added credit. A screen that implements CreditsIab supplies productIds,
 * setPaymentMethod and onPurchaseCompleted. Picking a payment method goes through withPricing,
 * which for card payments may fetch prices before setPaymentMethod runs. pay then either launches
 * a Play purchase or opens the card dialog. Play receipts are checked in
 * validateIabReceiptOnServer, and "payment successful" events arrive in onEventMainThread. Both
 * read the credit count before and after, and open the reward screen only when the count grew;
 * otherwise they offer a contact dialog.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.core.os.bundleOf
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.showToastRes
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.test.paymentMethods
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.logTag
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.setTestKeys
import com.dorderio.core.util.stopLoading
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

/**
 * Also the spinner listener for the payment method choice, so the spinner's positions must follow
 * the order of PaymentMethod.values().
 */
interface CreditsIab : Iab, AdapterView.OnItemSelectedListener {

    /**
     * Product ids such as "credits.1.1" that this screen sells. Events and pricing checks are
     * filtered against them, and getSkus maps them through toSku.
     */
    val productIds: List<String>

    /** The counterpart of [restoreState] for the credit screens' onSaveInstanceState; they keep no billing state of their own. */
    fun saveState(outState: android.os.Bundle?) {}

    /**
     * Get the price for a credit pack by product ID.
     */
    fun String.getPrice(details: SkuDetails?, paymentMethod: PaymentMethod): Double {
        // A copy is kept because productVariant's segment may be stripped from the id before the
        // fallback table is consulted.
        var product = this

        if (paymentMethod == PaymentMethod.GOOGLE) {
            if (details != null)
                // The store price in micros is converted to currency units, so 4_990_000 becomes
                // 4.99.
                return details.priceAmountMicros / 1_000_000.0

            // Whatever productVariant() returns is cut out as a ".x." segment, so "credits.x.2.1"
            // falls back to the "credits.2.1" price of 7.99.
            productVariant()?.let { product = product.replace(".$it.", ".") }

            // The fallback when the store has no details; any id not in the table is priced at
            // 19.99.
            return when (product) {
                "credits.1.1" -> 4.99
                "credits.2.1", "credits.3.discount.1" -> 7.99
                else -> 19.99
            }
        } else {
            productVariant()?.let { product = product.replace(".$it.", ".") }

            // The cache key drops the "credits" prefix and uses "offer" for "discount", so
            // "credits.3.discount.1" is looked up as "3.offer.1".
            val recentPriceKey = product.substringAfter('.')
                .replace("discount", "offer")

            val recentPrice = Cache.recentTemplates[recentPriceKey] as Double?

            if (recentPrice != null)
                // A fetched card price wins over the fixed table below, which covers only ids with
                // no cached price.
                return recentPrice

            return when (product) {
                "credits.1.1" -> 5.0
                "credits.2.1", "credits.3.discount.1" -> 8.0
                else -> 20.0
            }
        }
    }

    override fun String.getPriceText(details: SkuDetails?, paymentMethod: PaymentMethod): String {
        if (paymentMethod == PaymentMethod.GOOGLE && details != null)
            // details.price is the store's formatted string, so the currency comes from Play. A
            // null string falls back to the micros value formatted locally.
            return details.price ?: getPrice(details, paymentMethod).formatPrice() // The value returned includes the currency sign
        else
            return getPrice(details, paymentMethod).formatPrice()
    }

    /**
     * Yields one SKU per product id, in the same order as productIds.
     */
    fun getSkus(): ArrayList<String> = productIds.map { toSku(it) } as ArrayList<String>

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentSuccessful" -> {
                if (event.text in productIds) {
                    // Read before fetching, so that a grant made by the server shows up as a rise.
                    // For example, 10 before and 30 after counts as success.
                    val originalCredit = getCreditCount()

                    // A null count means the fetch failed. That case still completes the purchase,
                    // but without the reward screen or the contact dialog.
                    fetchCredit(activity) { creditsAfterPurchase ->
                        if (creditsAfterPurchase != null && creditsAfterPurchase > originalCredit) {
                            activity?.run { AnkoInternals.internalStartActivity(this, CreditRewardActivity::class.java) }
                            onPurchaseCompleted(event.text)
                        } else if (creditsAfterPurchase != null)  {
                            // The count did not rise (for example, 10 and 10), so the user is
                            // offered support, with the event's purchase data, status and result
                            // attached.
                            Logger2.error(Exception("No credit gained after buying credit pack"))

                            activity?.showContactErrorDialog(
                                    reason = "payment_issue_missing_credits",
                                    onDismiss = {
                                        onPurchaseCompleted(event.text)
                                    },
                                    onContactClick = {
                                        activity?.showSupportDialog(
                                            type = Support.PURCHASE,
                                            includeLogs = true,
                                            json = {
                                                onSupportRequested()

                                                it.put("reason", "payment_issue_missing_credits")
                                                    .put("purchase_json", event.data)
                                                    .put("http_status", event.number)

                                                event.payload.let { o ->
                                                    if (o is JSONObject) it.put("http_result", o)
                                                    else it.put("http_result", o?.toString())
                                                }
                                            }
                                        )
                                    }
                            )
                        } else {
                            // Reached only when the credit fetch gave no count.
                            onPurchaseCompleted(event.text)
                        }
                    }
                }
            }
            "cmdNotifyPaymentDismissed" -> {
                if (event.text in productIds) {
                    // Only events for this screen's own products end the loading state; events for
                    // other products are ignored.
                    activity?.stopLoading()
                }
            }
        }
    }

    fun withPricing(paymentMethod: PaymentMethod, andDo: () -> Unit) {
        // Only card payments depend on cached prices; any other method, or an empty product list,
        // runs andDo at once.
        if (paymentMethod == PaymentMethod.CARD) {
            val productIds = this.productIds

            if (productIds.isNotEmpty()) {
                // The first product whose key (the id after its first dot) is missing from the
                // cache. If every key is present, no fetch is needed.
                val product = productIds.firstOrNull {
                    val variant = it.substringAfter('.')
                    !Cache.recentTemplates.containsKey(variant)
                }

                if (product == null)
                    andDo()
                else {
                    activity.showProgress()

                    activity?.lifecycleScope?.launchOnMain {
                        // The returned flag chooses between the two failure messages below, and
                        // together with the cache check it gates andDo.
                        val use7DayCreditPacks = Dorderio.repository.fetchOneOffPricing()

                        hideProgress(activity)

                        // This check normalises keys differently from the one above: it drops a
                        // ".full" suffix and maps ".discount" to ".offer", so
                        // "credits.3.discount.1" needs "3.offer.1" in the cache.
                        if (use7DayCreditPacks && productIds.all {
                                    Cache.recentTemplates.containsKey(
                                        it.substringAfter('.').removeSuffix(".full").replace(".discount", ".offer")
                                    )
                                }
                        ) {
                            andDo()
                            return@launchOnMain
                        }

                        if (use7DayCreditPacks)
                            showPricingUnavailable(activity)
                        else
                            showPricingFetchFailed(activity)

                        // After either failure the screen is left, and andDo is never called.
                        activity?.handleBackPress()
                    }
                }

                // Returns so that andDo at the end does not also run while the fetch is still
                // pending.
                return
            }
        }

        andDo()
    }

    override fun checkPendingPurchases(andDo: (() -> Unit)?) {
        // The details for every SKU are stored first, so that later getSkuDetails and price
        // lookups can use them.
        querySkuDetails(getSkus(), null, VerifyPurchaseHandler(andDo)) { productDetails, purchases ->
            storeSkuDetails(productDetails)

            // Last known product that was bought and has details available
            val product = (productIds + (getSkus() + toSku("credits.3.discount.1")) + "credits.3.discount.1")
                .distinct()
                .lastOrNull { product ->
                    purchases.any { product in it.skus } && productDetails.any { it.sku == product }
                }

            // The first purchase holding that product is handled; its details may still be null.
            // Without a match, andDo runs; if andDo is null, the progress is hidden instead.
            product?.let {
                handlePurchase(
                    purchases.first { purchase -> it in purchase.skus },
                    productDetails.firstOrNull { details -> details.sku == it },
                    false
                )
            } ?: andDo?.invoke() ?: hideProgress(activity)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes the enum directly. setPaymentMethod runs only once withPricing lets
        // it, which for card payments may be after a fetch.
        withPricing(PaymentMethod.values()[position]) { setPaymentMethod(PaymentMethod.values()[position]) }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    fun setPaymentMethod(paymentMethod: PaymentMethod)

    /**
     * Either the implementer is itself the activity, or it is a fragment resolved through Logger2.
     * For any other implementer this is null, and every activity?. call becomes a no-op.
     */
    private val activity: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.let { Logger2.toolbarActivity(it) }

    override fun pay(product: String) {
        val paymentMethod = this.paymentMethod
        Analytics.logEventWithData(
            "eventTappedPaymentButton",
            mapOf("processor" to paymentMethod.flow, "product" to product)
        )

        if (paymentMethod != PaymentMethod.GOOGLE) {
            // Every method except GOOGLE ends the loading state here, before its payment UI opens.
            // GOOGLE keeps it until the Play flow reports back.
            Logger2.debug("$logTag ${::done.name}")
            done()

            (this as? ScreenFragment)?.dismissProgressDialog() ?: activity?.dismissProgressDialog()
        }

        // Methods other than GOOGLE, GOOGLE_PAY and CARD get the analytics event and the cleanup
        // above, but no payment.
        when (paymentMethod) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                payWithGoogle(product)
            }
            PaymentMethod.CARD -> {
                payWithCard(product)
            }
            else -> {}
        }
    }

    private fun payWithGoogle(product: String) {
        val skuDetails = getSkuDetails(product)

        // The purchase is launched only when billing is ready and stored details exist for the
        // product, which checkPendingPurchases provides.
        if (billingHelper?.isReady() == true && skuDetails != null)
            launchPurchase(skuDetails)
        else {
            Logger2.error(Exception("$logTag purchase failed, setup not done"))

            activity?.alertCompat(R.string.google_sign_in_unavailable_description, null) {
                // Retry sets billing up again and then calls this method once more. That can loop
                // through this alert for as long as setup keeps failing.
                d(R.string.retry) { setupBilling { payWithGoogle(product) } }
                d(R.string.fix) { activity?.fixGooglePlay() }
            }.setTestKeys(
                creditPacks.button.retry.key,
                neutralKey = paymentMethods.button.payByCreditCard.key
            )

            // Hidden on the failure branch only; on success the purchase flow owns the progress.
            hideProgress(activity)
        }
    }

    /**
     * A credit pack paid by card: the card payment dialog takes the product ("argProduct") and
     * the reason it reports ("Credits", GUESS); the server grants the credit after the payment.
     */
    private fun payWithCard(product: String) {
        // The product id travels in the arguments bundle, which the card dialog reads back.
        val dialog: DialogScreenFragment = DialogScreen.CARD_PAYMENT.create()
        dialog.arguments = bundleOf("argProduct" to product, "argReason" to "Credits")
        activity?.showDialogFragment(dialog, false)
    }

    fun onPurchaseCompleted(product: String?)

    override fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) {
        // Taken before validation, so that a grant made by the server during the receipt check
        // counts as a rise.
        val originalCredit = getCreditCount()

        validateReceiptGoogle(purchase, productDetails, false) {
            // Any status below 300 counts as accepted.
            if (it.status < 300) {
                Logger2.debug("$logTag purchase validation successful")

                fetchCredit(activity) { creditsAfterPurchase ->
                    if (creditsAfterPurchase != null && creditsAfterPurchase > originalCredit) {
                        // A purchase is consumed only when the credit rose. The consumption result
                        // is ignored, and the flow continues to onPurchaseCompleted below.
                        billingHelper?.consumePurchase(purchase) { _, _ -> }
                        onPurchaseConsumed(purchase, productDetails)

                        activity?.run { AnkoInternals.internalStartActivity(this, CreditRewardActivity::class.java) }
                    } else if (creditsAfterPurchase != null)  {
                        Logger2.error(Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $originalCredit, IS $creditsAfterPurchase"))
                        reportPurchaseResult(false, productDetails)

                        activity?.showContactErrorDialog(
                                reason = "payment_issue_missing_credits",
                                onDismiss = {
                                    val id = purchase.skus.firstOrNull() ?: productDetails?.sku
                                    onPurchaseCompleted(id)
                                },
                                onContactClick = {
                                    reportPurchaseIssue(purchase, "payment_issue_missing_credits", it.status, it.result)
                                }
                        )
                        // Returns without consuming and without completing, so onPurchaseCompleted
                        // waits for the dialog to be dismissed.
                        return@fetchCredit
                    }

                    val id = purchase.skus.firstOrNull() ?: productDetails?.sku
                    // Also reached when the credit fetch gave no count; in that case the purchase
                    // is completed without being consumed.
                    onPurchaseCompleted(id)
                }
            } else if (!justPurchased && it.status == 400) {
                // A 400 is treated as final only for purchases found again later, not for ones
                // just bought.
                Logger2.debug("$logTag old purchase bad request, permanently disabling purchase device wide")

                reportPurchaseResult(false, productDetails)

                // A new set is stored with the order id added, so recording the same order twice
                // leaves a single entry.
                Prefs.putStringSet(Prefs.preferences(null), "prefsKeyInvalidOrderIds",
                        Prefs.getStringSet(Prefs.preferences(null), "prefsKeyInvalidOrderIds") + getOrderId(purchase))

                hideProgress(activity)
            } else {
                reportPurchaseResult(false, productDetails)
                // Every other failure, including a 400 for a purchase just made, gets the contact
                // dialog.
                handleValidationError(purchase, productDetails, justPurchased, it)
            }
        }
    }

    /** Sends a Google Play credit pack purchase to the server's receipt check (a one-off product, not a subscription). */
    fun validateReceiptGoogle(purchase: Purchase, productDetails: SkuDetails?, isSubscription: Boolean, onComplete: (ApiResponse<*>) -> Unit) =
        purchase.validateOnServer(activity, productDetails, isSubscription, onComplete)

    /** The credit was granted and the purchase consumed: the purchase counts as a success. */
    fun onPurchaseConsumed(purchase: Purchase, productDetails: SkuDetails?) = reportPurchaseResult(true, productDetails)

    /** Logs how a Google Play credit pack purchase ended. */
    fun reportPurchaseResult(success: Boolean, productDetails: SkuDetails?) =
        Analytics.logPurchaseResult(
            success,
            PaymentMethod.GOOGLE.flow,
            productDetails?.sku.orEmpty(),
            (productDetails?.priceAmountMicros ?: 0L) / 1_000_000.0,
            "credits"
        )

    /** The support form for a purchase that went wrong, with the purchase and the server's answer. */
    fun reportPurchaseIssue(purchase: Purchase, reason: String, httpStatus: Int, httpResult: Any?) {
        // Does nothing when no activity can be resolved.
        activity?.showPurchaseSupport(purchase, reason, httpStatus, httpResult)
    }

    /**
     * The receipt check failed: the user can contact support about the purchase, and the purchase
     * flow ends when the dialog closes.
     */
    fun handleValidationError(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean, response: ApiResponse<*>) {
        // Progress is hidden before the dialog, so the user can interact with it.
        hideProgress(activity)
        activity?.showContactErrorDialog(
            reason = "payment_issue",
            onDismiss = { onPurchaseCompleted(purchase.skus.firstOrNull() ?: productDetails?.sku) },
            onContactClick = { reportPurchaseIssue(purchase, "payment_issue", response.status, response.result) }
        )
    }

    /** The user went to the support form about a purchase: the purchase flow's loading ends. */
    fun onSupportRequested() = done()

    /** Store prices were fetched but a pack has none: the screen can't sell it. */
    fun showPricingUnavailable(activity: ToolbarActivity?) {
        activity?.showToastRes(R.string.we_could_not_process_your_request_at_this_time)
    }

    /** The prices could not be fetched (no connection or server error). */
    fun showPricingFetchFailed(activity: ToolbarActivity?) {
        activity?.showToastRes(R.string.please_check_your_connection)
    }
}

/** The support form about a purchase the server would not take, with the purchase and the server's answer. */
fun android.app.Activity.showPurchaseSupport(purchase: Purchase, reason: String, httpStatus: Int, httpResult: Any?) {
    // A JSONObject result is kept nested in the support JSON; any other result is sent as its
    // string form, or null.
    showSupportDialog(type = Support.PURCHASE, includeLogs = true) {
        it.put("reason", reason)
            .put("purchase_json", purchase.originalJson)
            .put("http_status", httpStatus)
            .put("http_result", if (httpResult is JSONObject) httpResult else httpResult?.toString())
    }
}
