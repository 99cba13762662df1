/*
 * Handles the server response to a payment request: it resumes the session and hides the loading
 * view, then either treats the response as a success or picks an error presentation from its
 * status and body. A success posts a cmdNotifyPaymentSuccessful event and, for credit purchases,
 * tells the activity that credits were bought. Failures go to showErrorMessage, showError or, when
 * the body holds no readable message, to ensureOnline with ProcessPaymentOutcomeHandler.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.presentations.R
import org.json.JSONObject

class ProcessPaymentResultHandler(
    private val payment: Payment,
    private val joParams: JSONObject,
    private val payingWithCredits: Boolean,
    private val method: PaymentMethod,
    private val sourceOrToken: String
) : (Any) -> Unit {

    /**
     * @param result the server's response to the payment request
     */
    override fun invoke(result: Any) {
        // Unchecked cast; an argument that is not an ApiResponse throws ClassCastException.
        result as ApiResponse<Any?>

        payment.activity?.let { Session.resume(it) }
        payment.loadingView?.setVisibilityWithTint(View.GONE)

        val statusCode = result.statusCode
        (result.data as? JSONObject).let { jsonResult ->
            if (statusCode < 300 && payment.isSuccessResult(jsonResult, joParams)) {
                Logger2.info("jsonResult: ${result.data}")
                payment.setLoading(true)

                Event(
                    "cmdNotifyPaymentSuccessful",
                    payment.source,
                    data = joParams.toString(),
                    value = statusCode,
                    secondaryPayload = result.data
                ).postDelayed(0)

                if (payingWithCredits)
                    payment.activity?.onCreditsPurchased(null)
            } else {
                if (result.connectionFailed) {
                    payment.showErrorMessage(getTextResource(R.string.please_check_your_connection), false)
                } else {
                    val data = result.data

                    // A 400 whose string body is Card declined wrapped in quotes shows Card
                    // declined; a body of nothing but quotes falls through to the later branches.
                    if (statusCode == 400 && data is String && data.replace("\"", "").isNotEmpty()) {
                        Logger2.error(Exception("Process $method payment failed for $sourceOrToken, status $statusCode $data"))
                        payment.showErrorMessage(data.removeSurrounding("\""), true)
                    } else if (data is JSONObject && data.has("message")) {
                        Logger2.error(Exception("Process $method payment failed for $sourceOrToken, status $statusCode $data"))

                        data.getString("message").let {
                            // Only status 400 shows the plain message; other statuses use
                            // showError, which also carries the request parameters.
                            if (statusCode == 400)
                                payment.showErrorMessage(it, true)
                            else
                                payment.showError("stripe", it, joParams)
                        }
                    } else if (data is String) {
                        Logger2.error(Exception("Process $method payment failed for $sourceOrToken, status $statusCode $data"))
                        // Any other string body, whatever its status, is passed to showError with
                        // its surrounding quotes removed.
                        payment.showError("stripe", data.removeSurrounding("\""), joParams)
                    } else
                        ensureOnline(payment.activity, ProcessPaymentOutcomeHandler(method, sourceOrToken, result, payment, joParams))
                }
            }
        }
    }
}
