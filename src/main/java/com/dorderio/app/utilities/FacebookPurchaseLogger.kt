/*
 * Reports completed Play Billing purchases to the Facebook app-events logger on an IO coroutine.
 * The Purchase-based entry builds a Bundle of product, token and subscription fields plus any
 * caller extras. It converts the micro-unit price into a BigDecimal and a Currency. Subscriptions
 * are then logged as trial-start or subscribe events, and anything else as a purchase. The second
 * entry forwards an amount, currency and bundle that the caller already prepared. Both share one
 * logger, created from the Facebook SDK's application context when the object is first used, so
 * the SDK must be set up before then.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.core.util.logException
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.util.Currency
import java.util.concurrent.CancellationException

object FacebookPurchaseLogger {
    private val logger = AppEventsLogger.newLogger(FacebookSdk.getApplicationContext())

    fun logPurchase(
        purchase: Purchase,
        skuDetails: SkuDetails,
        extraParams: Map<String, String>? = null
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            // Any failure while building the parameters, such as an unknown currency code, is
            // logged and ends the coroutine without an event. Cancellation is rethrown so the
            // coroutine still stops the normal way.
            val (amount, currency, params) = try {
                purchase.buildPurchaseParams(skuDetails, extraParams)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                null
            } ?: return@launch

            if (skuDetails.type == "subs") {
                // Subscriptions with introductory cycles are logged as trial starts, others as a
                // plain subscribe event.
                val event = if (skuDetails.introductoryPriceCycles > 0)
                    AppEventsConstants.EVENT_NAME_START_TRIAL else
                    AppEventsConstants.EVENT_NAME_SUBSCRIBE
                // logEvent has no currency argument, so the code is put into the bundle here,
                // while logPurchase below takes the currency directly.
                params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency.currencyCode)
                logger.logEvent(event, amount.toDouble(), params)
            } else {
                logger.logPurchase(amount, currency, params)
            }
        }
    }

    /**
     * Does no conversion; it only moves the logging call onto the IO dispatcher.
     */
    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, params: Bundle) {
        GlobalScope.launch(Dispatchers.IO) {
            logger.logPurchase(purchaseAmount, currency, params)
        }
    }

    private fun Purchase.buildPurchaseParams(
        details: SkuDetails,
        extras: Map<String, String>?
    ): PurchaseParams {
        val params = Bundle().apply {
            // Falls back to the SkuDetails id when the purchase lists no SKUs.
            val productId = skus.firstOrNull() ?: details.sku
            putCharSequence("fb_iap_product_id", productId)
            putCharSequence("fb_iap_purchase_time", purchaseTime.toString())
            putCharSequence("fb_iap_purchase_token", purchaseToken)
            putCharSequence("fb_iap_package_name", packageName)
            putCharSequence("fb_iap_product_title", details.title)
            putCharSequence("fb_iap_product_description", details.description)
            val type = details.type
            putCharSequence("fb_iap_product_type", type)

            if (type == "subs") {
                putCharSequence("fb_iap_subs_auto_renewing", isAutoRenewing.toString())
                putCharSequence("fb_iap_subs_period", details.subscriptionPeriod)

                putCharSequence("fb_free_trial_period", details.freeTrialPeriod)
                val cycles = details.introductoryPriceCycles
                // Intro price fields are written under the same cycles > 0 test that makes the
                // event a trial start.
                if (cycles > 0) {
                    putCharSequence("fb_intro_price_amount_micros", details.introductoryPriceAmountMicros.toString())
                    putCharSequence("fb_intro_price_cycles", cycles.toString())
                }
            }

            // Extras are written last, so an extra whose key equals one of the fb_ keys above
            // replaces that value.
            extras?.forEach { (k, v) -> putCharSequence(k, v) }
        }
        // Prices arrive in micros, e.g. 4990000 / 1e6 = 4.99. BigDecimal(Double) takes the exact
        // binary value of the double, not its shortest decimal form.
        val amount = details.priceAmountMicros / 1e6
        val fbAmount = BigDecimal(amount)
        val fbCurrency = Currency.getInstance(details.priceCurrencyCode)
        return PurchaseParams(fbAmount, fbCurrency, params)
    }

    private data class PurchaseParams(val amount: BigDecimal, val currency: Currency, val params: Bundle)
}
