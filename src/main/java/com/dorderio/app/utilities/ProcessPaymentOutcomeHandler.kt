/*
 * Callback for ensureOnline after a payment response with no readable error text: it always clears
 * the loading state, and when the check reports failure it also logs the failure and offers a
 * contact dialog whose action opens a prefilled feedback form.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.util.Logger2
import org.json.JSONObject

class ProcessPaymentOutcomeHandler(
    private val method: PaymentMethod,
    private val sourceOrToken: String,
    private val result: ApiResponse<Any?>,
    private val payment: Payment,
    private val joParams: JSONObject
) : (Any) -> Unit {

    /**
     * @param successful outcome reported by [ensureOnline]
     */
    override fun invoke(successful: Any) {
        // The argument is cast to Boolean; any other type throws ClassCastException.
        successful as Boolean

        if (!successful) {
            val errorMessage = NetworkErrors.toMessage(result.data)
            Logger2.error(Exception("Process $method payment failed for $sourceOrToken, status ${result.statusCode} $errorMessage"))
            payment.setLoading(false)
            payment.activity?.showContactErrorDialog(
                onContactClick = ProcessPaymentErrorDialogAction(payment, joParams, result)
            )
        } else
            payment.setLoading(false)
    }
}
