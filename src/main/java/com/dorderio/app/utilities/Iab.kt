package com.dorderio.app.utilities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.hideLoading
import com.dorderio.presentations.R
import java.text.DecimalFormat
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * The in-app billing contract the purchase screens share (subscriptions: [SubscriptionIab], credit packs:
 * [CreditsIab]). It talks to Google Play through the host's [BillingHelper]; purchases come only from the
 * store, and what they unlock is decided by the server's receipt check, never here.
 */
interface Iab : PurchasesUpdatedListener {

    /** The connection to Google Play billing; set up by [setupBilling]. */
    var billingHelper: BillingHelper?

    /** The user's purchases as last read from the store (null until read). */
    var purchases: List<Purchase>?

    /** The payment method picked on the screen. */
    val paymentMethod: PaymentMethod

    /** The screen's progress indicator, if its layout has one. */
    val progressView: View?
        get() = iabHost?.findViewById<View>(R.id.progressMain)

    /** The store details of [product] as last loaded by [storeSkuDetails] (null if not loaded). */
    fun getSkuDetails(product: String): SkuDetails? = synchronized(loadedDetails) { loadedDetails[this]?.get(product) }

    /** Keeps the store details just loaded, for [getSkuDetails], and tells the screen ([onSkuDetailsLoaded]). */
    fun storeSkuDetails(details: List<SkuDetails>) {
        synchronized(loadedDetails) {
            loadedDetails.getOrPut(this) { mutableMapOf() }.putAll(details.associateBy { it.sku })
        }
        onSkuDetailsLoaded(details)
    }

    /** The store details of the screen's products were loaded (the screens show their prices). */
    fun onSkuDetailsLoaded(details: List<SkuDetails>) {}

    /** Restores the billing state of a recreated screen; the screens add their own state. */
    fun restoreState(inState: Bundle?) {}

    /** Called when a payment was confirmed, before the screen acts on it. */
    fun onPaymentConfirmed() {}

    /** Called when the user backed out of the store's purchase dialog. */
    fun onPurchaseCancelled() {}

    /** Called when Google Play billing can't be used on this device. */
    fun onBillingUnavailable() {}

    /** Extra values sent along with a purchase (none by default). */
    val purchaseExtras: Map<String, String>?
        get() = null

    /** The purchase flow has ended: the loading indicator goes away. */
    fun done() {
        progressView?.visibility = View.GONE
        iabHost?.hideLoading()
    }

    /**
     * Connects to Google Play billing (once per screen) and runs [andDo] when it is ready; when it can't be
     * reached, [onBillingUnavailable] is called instead.
     */
    fun setupBilling(andDo: () -> Unit) {
        val host = iabHost ?: return
        val helper = billingHelper ?: BillingHelper().also { billingHelper = it }

        if (helper.isReady()) {
            andDo()
            return
        }

        helper.startConnection(host, this) { result ->
            if (result.isOk()) andDo() else onBillingUnavailable()
        }
    }

    /**
     * Loads the store details of the given in-app products and subscriptions with the user's purchases; on
     * a store error [onFailure] gets its result.
     */
    fun querySkuDetails(
        inAppSkus: List<String>?,
        subscriptionSkus: List<String>?,
        onFailure: (BillingResult) -> Unit,
        callback: (List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        setupBilling {
            billingHelper?.queryInventory(inAppSkus, subscriptionSkus) { error, details, purchases ->
                if (error != null && !error.isOk()) {
                    onFailure(error)
                } else {
                    this.purchases = purchases
                    callback(details, purchases)
                }
            }
        }
    }

    /** Reads the user's purchases from the store again. */
    fun refreshPurchases() {
        setupBilling {
            billingHelper?.queryInventory(querySkuDetails = false) { error, _, purchases ->
                if (error == null || error.isOk())
                    this.purchases = purchases
            }
        }
    }

    /** Opens the store's purchase dialog for [details]. */
    fun launchPurchase(details: SkuDetails) {
        val host = iabHost ?: return
        setupBilling { billingHelper?.launchBillingFlow(host, details, null) }
    }

    /** Buys [product] through the store (the screens with other payment methods route them themselves). */
    fun pay(product: String) {
        val details = getSkuDetails(product)
        if (details != null) launchPurchase(details) else done()
    }

    /**
     * The store's purchase results: bought or pending purchases go to [handlePurchase] as just made; a
     * cancelled dialog ends the flow through [onPurchaseCancelled].
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases.isNullOrEmpty()) {
                    done()
                } else {
                    this.purchases = (this.purchases.orEmpty().filter { old -> purchases.none { it.purchaseToken == old.purchaseToken } }) + purchases
                    purchases.forEach { purchase ->
                        handlePurchase(purchase, purchase.skus.firstNotNullOfOrNull { getSkuDetails(it) }, true)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                onPurchaseCancelled()
                done()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                onBillingUnavailable()
                done()
            }
            else -> done()
        }
    }

    /**
     * A purchase from the store: a completed one goes to the server's receipt check; a pending one
     * (not paid yet) only ends the flow.
     */
    fun handlePurchase(purchase: Purchase, details: SkuDetails?, confirmed: Boolean) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
            validateIabReceiptOnServer(purchase, details, confirmed)
        else
            done()
    }

    /** Sends a completed purchase to the server's receipt check. */
    fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean)

    /**
     * The backend's answer to a receipt check ([result], from validateOnServer; [onFailed]: a failed
     * follow-up call, if any). Only the server's success answer counts as valid: the account is then
     * read again from the server and [onPaymentConfirmed] runs. Anything else is not valid: without a
     * connection [retry] runs once the user is back online; any other answer shows an error.
     */
    fun onReceiptResult(details: SkuDetails?, result: ApiResponse<*>, onFailed: ApiResponse<*>?, retry: () -> Unit) {
        val failure = onFailed ?: result.takeIf { !it.success }
        when {
            failure == null -> iabHost.refreshAccountInfo({}, { onPaymentConfirmed(); done() }) { done() }
            failure.isNetworkError -> {
                done()
                iabHost.ensureOnline { offline -> if (!offline) retry() }
            }
            else -> {
                done()
                iabHost.showErrorMessage()
            }
        }
    }

    /**
     * Purchases made earlier that were never acknowledged (e.g. the app closed during the check) go to
     * the receipt check again; then [andDo] runs.
     */
    fun checkPendingPurchases(andDo: (() -> Unit)?) {
        setupBilling {
            billingHelper?.queryInventory(querySkuDetails = false) { error, _, purchases ->
                if (error == null || error.isOk()) {
                    this.purchases = purchases
                    purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                        .forEach { purchase -> handlePurchase(purchase, purchase.skus.firstNotNullOfOrNull { getSkuDetails(it) }, false) }
                }
                andDo?.invoke()
            }
        }
    }

    /** The text of a product's price: the store's formatted price for Google Play (empty when not loaded). */
    fun String.getPriceText(details: SkuDetails?, paymentMethod: PaymentMethod): String =
        details?.price.orEmpty()

    /** The amount in a store price string, e.g. "1,99" of "1,99 €" or "1,299.00" of "US$1,299.00". */
    fun extractPrice(price: String): String =
        Regex("\\d[\\d.,\\s\u00a0\u202f]*\\d|\\d").find(price)?.value?.trim() ?: price

    companion object {
        /** Locally formatted amounts (two decimals, grouped). */
        val PRICE_FORMAT = DecimalFormat("#,##0.00")

        internal val loadedDetails = WeakHashMap<Iab, MutableMap<String, SkuDetails>>()

        /** The percent saved by paying [price] instead of [fullPrice], rounded (0 when either is unknown). */
        fun discountPercent(price: Double?, fullPrice: Double?): Int =
            if (price == null || fullPrice == null || fullPrice <= 0.0) 0
            else ((fullPrice - price) / fullPrice * 100).roundToInt()

        fun savingsPercent(price: Double?, fullPrice: Double?): Int = discountPercent(price, fullPrice)

        fun percentSaved(price: Double?, fullPrice: Double?): Int = discountPercent(price, fullPrice)
    }

    object PriceDifference {
        fun difference(price: Double?, fullPrice: Double?): Int = Iab.discountPercent(price, fullPrice)
    }

    /** The payment methods, in [PaymentMethod] order (screens map the spinner position to it). */
    open class PaymentMethodAdapter(context: Context, private val itemLayout: Int = R.layout.item_spinner_dropdown) :
        ArrayAdapter<PaymentMethod>(context, 0, PaymentMethod.values()) {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_spinner_dropdown, parent, false)
            getItem(position)?.titleId?.let { view.findViewById<TextView>(android.R.id.text1)?.setText(it) }
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
            getItem(position)?.titleId?.let { view.findViewById<TextView>(android.R.id.text1)?.setText(it) }
            return view
        }
    }

    /** The compact form: the picked method shows as a plain one-line spinner item. */
    class PaymentAdapter(context: Context) : PaymentMethodAdapter(context, android.R.layout.simple_spinner_item)
}

/** The activity hosting a billing screen (the screen itself, or a fragment's activity). */
private val Iab.iabHost: ToolbarActivity?
    get() = this as? ToolbarActivity ?: ((this as? Fragment)?.activity as? ToolbarActivity)
