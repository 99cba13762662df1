/*
 * Applies a price reply for an upsell model by storing the monthly USD price. If that price is
 * positive, it records the model, sets up Google Pay with the upsell Stripe key and refreshes
 * credits and views; otherwise a generic error shows.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.setVisibilityWithTint
import org.json.JSONObject

@Suppress("NAME_SHADOWING")
internal fun LicensePayment.handlePriceResponse(model: String, response: ApiResponse<*>) {
    loadingView?.let { setVisibilityWithTint(View.GONE, it) }

    response.result?.let { usd ->
        val usd = (usd as JSONObject).optJSONObject("usd")
        // A missing usd object gives 0.0; a missing month gives NaN from optDouble. Both fail the
        // > 0 check.
        val price = usd?.let { Pair(it.optDouble("month"), it.optDouble("year")) } ?: Pair(0.0, 0.0)

        upsellPrice = price.first

        if (price.first > 0) {
            upsellModel = model

            activity?.let { activity ->
                Stripe.upsellStripeKey.let { pk ->
                    GooglePay.init(activity, pk)
                    onCardFieldsReady()
                }
            }

            updateCredits()
            updateViews()
        } else {
            activity?.let { showGenericError(it) }
        }
    } ?: activity?.let { showGenericError(it) }
}
