package com.dorderio.app.utilities

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.logDebug
import org.json.JSONObject

/**
 * The purchase request of a card payment screen (StripePayment.sendPurchaseRequest): the purchase
 * fields go to a server endpoint and the answer goes through the payment's own result handling
 * ([Payment.processPaymentCallback]: isSuccessResult, the success event or the error alert). Only the
 * server's answer decides; nothing here marks a purchase as made.
 */
object PaymentServer {

    /** Posts [params] (account, plan or product, discount code) for [product] to [url] on the server. */
    fun post(payment: Payment, url: String, product: String, params: JSONObject) {
        logDebug("Purchase request for $product")
        payment.setLoading(true)
        val callback = payment.processPaymentCallback(params, false, PaymentMethod.CARD, null)
        FirestarterK<Any>(
            endpoint = url,
            params = params.toRequestBody(),
            env = ServerConfig.baseUrl(),
            completion = { callback(it) }
        )
    }
}
