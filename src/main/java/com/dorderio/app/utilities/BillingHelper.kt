/*
 * Wraps a Google Play Billing client to connect to the store, read SKU details and owned
 * purchases, start purchase flows, and consume or acknowledge purchases. startConnection must run
 * first, because it creates the client and registers the setup callback and purchase listener that
 * the other methods depend on. queryInventory sends up to four asynchronous requests, merges their
 * answers and delivers the merged result once, on the main thread. endConnection closes the client
 * and drops every stored callback, so query results that arrive afterwards are not delivered.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.utilities.isOk
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.prefs
import com.dorderio.core.base.runOnMainThread
import com.dorderio.core.base.stringSet
import com.dorderio.core.util.errorDetails
import com.dorderio.core.util.hashed
import com.dorderio.core.util.logException
import com.dorderio.presentations.R
import com.qonversion.android.sdk.Qonversion
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Helper class to manage in-app billing using Google Play Billing Library.
 *
 * After instantiating, [startConnection] should be called as prerequisite to any other methods.
 */
class BillingHelper : BillingClientStateListener {

    /**
     * Stays null until startConnection runs and is set back to null by endConnection;
     * startConnection replaces it only when it is missing or CLOSED.
     */
    private var billingClient: BillingClient? = null

    /**
     * Keyed by the callback's hashCode, so two running queries with the same callback share one
     * entry. The first to finish removes the entry, and the other then finds nothing to invoke.
     */
    private val pendingQueryCallbacks =
        ConcurrentHashMap<Int, (BillingResult?, List<SkuDetails>, List<Purchase>) -> Unit>()
    /**
     * One-shot callback: it is cleared on the first setup result or on a disconnect, so it fires
     * at most once per startConnection.
     */
    private var setupFinishedCallback: ((BillingResult) -> Unit)? = null

    /**
     * The client's listener lambda reads this field on every update, so a listener passed to a
     * later startConnection takes effect without rebuilding the client.
     */
    private var billingListener: PurchasesUpdatedListener? = null

    /**
     * The callbacks are stored on every call, even when an existing client is reused.
     */
    fun startConnection(context: Context, listener: PurchasesUpdatedListener?, setupFinishedCallback: (BillingResult) -> Unit) {
        this.setupFinishedCallback = setupFinishedCallback
        this.billingListener = listener
        val billingClient = this.billingClient

        if (billingClient == null || billingClient.connectionState == BillingClient.ConnectionState.CLOSED) {
            BillingClient.newBuilder(context)
                .setListener { result, purchases -> billingListener?.onPurchasesUpdated(result, purchases) }
                .enablePendingPurchases()
                .build()
                .also {
                    this.billingClient = it
                }
        }

        // Skipped while a connection attempt is in progress, so no second attempt starts. The
        // stored setupFinishedCallback is then answered by the attempt already running.
        if (this.billingClient?.connectionState != BillingClient.ConnectionState.CONNECTING)
            this.billingClient?.startConnection(this)
    }

    fun endConnection() {
        // If endConnection throws, billingClient keeps its old value, but the callbacks below are
        // still cleared.
        try {
            billingClient?.endConnection()
            billingClient = null
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than logged, as in the other catch blocks.
            throw e
        } catch (e: Throwable) {
            logException(6, e)
        }
        setupFinishedCallback = null
        billingListener = null
        pendingQueryCallbacks.clear()
    }

    // Inventory ----------------------------------------------------------------------------------

    fun isReady(): Boolean = billingClient?.isReady == true

    /**
     * Lets the store show its transactional messages (e.g. a declined subscription payment) over
     * [activity]; [onDone] then gets the token of a purchase whose subscription status the user
     * updated there, or null when nothing changed or no message could be shown.
     */
    fun showInAppMessages(activity: android.app.Activity, onDone: (restoredPurchaseToken: String?) -> Unit) {
        // With no client, onDone gets null at once.
        val client = billingClient
        if (client == null) {
            onDone(null)
            return
        }

        val params = com.android.billingclient.api.InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(com.android.billingclient.api.InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build()

        // Only a SUBSCRIPTION_STATUS_UPDATED result passes a token; every other response code
        // gives null.
        val result = client.showInAppMessages(activity, params) { messageResult ->
            onDone(
                if (messageResult.responseCode == com.android.billingclient.api.InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED)
                    messageResult.purchaseToken
                else null
            )
        }

        // When the request itself is rejected, onDone gets null right away.
        if (result.responseCode != BillingClient.BillingResponseCode.OK)
            onDone(null)
    }

    /**
     * Queries the SKU details and the owned purchases of the given SKUs and passes them, together with the first
     * error result if any, to [callback] on the main thread once every request has answered.
     */
    fun queryInventory(
        inappSkus: List<String>? = null,
        subsSkus: List<String>? = null,
        querySkuDetails: Boolean = true,
        includeInvalidIds: Boolean = true,
        callback: (BillingResult?, List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        // Registering the callback lets endConnection cancel delivery by clearing the map.
        val callbackHashCode = callback.hashCode()
        pendingQueryCallbacks[callbackHashCode] = callback

        // Parts that are not requested count as already done
        var inappSkuDetailsDone = inappSkus == null || !querySkuDetails
        // Example: inappSkus = null, subsSkus = ["a"], querySkuDetails = true. Only the subs
        // details request and the two purchase requests run, so completion waits for three
        // answers.
        var subsSkuDetailsDone = subsSkus == null || !querySkuDetails
        // Both purchase requests always run, so these flags always start false.
        var inappPurchasesDone = false
        var subsPurchasesDone = false
        // Holds the first non-OK result; later errors are ignored, and the data gathered so far is
        // still delivered.
        var errorResult: BillingResult? = null
        val skuDetails: MutableList<SkuDetails> = arrayListOf()
        val purchases: MutableList<Purchase> = arrayListOf()

        // Each request's handler sets its flag and then calls this. The handler that sets the last
        // flag triggers delivery.
        fun checkCompletion() {
            if (inappSkuDetailsDone && subsSkuDetailsDone && inappPurchasesDone && subsPurchasesDone) {
                // Purchases are synced to Qonversion only when some were found and the
                // qonversion_key resource is not empty. A sync failure is logged and does not stop
                // delivery.
                if (purchases.isNotEmpty() && getTextResource(R.string.qonversion_key).isNotEmpty()) {
                    try {
                        Qonversion.sharedInstance.syncPurchases()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        logException(6, e)
                    }
                }

                // remove returns null if endConnection cleared the map or another query with the
                // same callback already delivered; in that case nothing is invoked.
                runOnMainThread(0L) {
                    pendingQueryCallbacks.remove(callbackHashCode)?.invoke(errorResult, skuDetails, purchases)
                }
            }
        }

        // SKU details
        if (!inappSkuDetailsDone) {
            // The non-null assertion holds because this flag starts false only when inappSkus is
            // non-null.
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(inappSkus!!).setType("inapp").build()
            ) { result, list ->
                list?.let { skuDetails += it }

                inappSkuDetailsDone = true

                // Details found before an error are still kept, because the list is appended
                // first.
                if (errorResult == null && result.responseCode != BillingClient.BillingResponseCode.OK)
                    errorResult = result

                checkCompletion()
            }
        }

        if (!subsSkuDetailsDone) {
            // Same as the in-app request, but for the "subs" type.
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(subsSkus!!).setType("subs").build()
            ) { result, list ->
                list?.let { skuDetails += it }

                subsSkuDetailsDone = true

                if (errorResult == null && result.responseCode != BillingClient.BillingResponseCode.OK)
                    errorResult = result

                checkCompletion()
            }
        }

        // Purchases
        val foreignOrderIds = userPrefs().stringSet("prefsKeyForeignOrderIds") +
                if (includeInvalidIds) prefs(null).stringSet("prefsKeyInvalidOrderIds") else emptySet()

        // A purchase is kept only if it is PURCHASED, at least one of its products is in inappSkus
        // (any product when inappSkus is null), and its orderId is not in foreignOrderIds. Pending
        // purchases are therefore left out.
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, list ->
            purchases += list.filter {
                (inappSkus == null || it.products.any { sku -> sku in inappSkus }) &&
                it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                it.orderId !in foreignOrderIds
            }

            inappPurchasesDone = true

            if (errorResult == null && result.responseCode != BillingClient.BillingResponseCode.OK)
                errorResult = result

            checkCompletion()
        }
        // Same filter as the in-app purchases, but against subsSkus.
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, list ->
            purchases += list.filter {
                (subsSkus == null || it.products.any { sku -> sku in subsSkus }) &&
                it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                it.orderId !in foreignOrderIds
            }

            subsPurchasesDone = true

            if (errorResult == null && result.responseCode != BillingClient.BillingResponseCode.OK)
                errorResult = result

            checkCompletion()
        }
    }

    // Actions ------------------------------------------------------------------------------------

    fun launchBillingFlow(
        activity: ToolbarActivity,
        skuDetails: SkuDetails,
        replacingPurchase: Purchase?,
    ) {
        // Without a client, nothing is launched and nothing is reported.
        val billingClient = this.billingClient ?: return

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .apply {
                // The account id is set only when hashed returns non-null.
                hashed(userId())?.let { setObfuscatedAccountId(it) }

                if (replacingPurchase != null) {
                    // Inside apply, `this` is the builder, so the helper's field is named
                    // explicitly.
                    val featureResult = this@BillingHelper.billingClient
                        ?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)

                    // If subscription updates are unsupported, the flow starts as a new purchase
                    // and the old purchase is left untouched.
                    if (featureResult != null && featureResult.isOk()) {
                        setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(replacingPurchase.purchaseToken)
                            .build()
                        )
                    }
                }
            }
            .build()

        // The returned BillingResult is discarded; the outcome arrives through billingListener.
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    fun consumePurchase(purchase: Purchase, listener: ConsumeResponseListener) {
        try {
            // The listener gets the library's answer, or the synthetic result below if the call
            // throws.
            billingClient?.consumeAsync(
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build(),
                listener
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(6, e)

            // A thrown error becomes a DEVELOPER_ERROR result whose debug message carries the
            // error details, so the caller handles it like any other failed consume.
            val result = BillingResult.newBuilder()
                .setDebugMessage(errorDetails(e))
                .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                .build()

            listener.onConsumeResponse(result, purchase.purchaseToken)
        }
    }

    fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgePurchaseResponseListener) {
        try {
            // Mirrors consumePurchase: failures that are thrown reach the listener as
            // DEVELOPER_ERROR.
            billingClient?.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build(),
                listener
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(6, e)

            val result = BillingResult.newBuilder()
                .setDebugMessage(errorDetails(e))
                .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                .build()

            listener.onAcknowledgePurchaseResponse(result)
        }
    }

    // Callbacks ----------------------------------------------------------------------------------

    override fun onBillingSetupFinished(result: BillingResult) {
        // The field is cleared before posting, so a later setup result after a reconnect does not
        // call the callback again.
        setupFinishedCallback?.let { callback ->
            setupFinishedCallback = null
            // The callback always runs on the main thread, whichever thread the library used.
            runOnMainThread(0L) { callback(result) }
        }
    }

    /**
     * Drops the pending setup callback and does not reconnect; a new startConnection is needed,
     * and it registers a fresh callback.
     */
    override fun onBillingServiceDisconnected() {
        setupFinishedCallback = null
    }
}
