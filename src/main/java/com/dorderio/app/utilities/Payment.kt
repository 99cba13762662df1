package com.dorderio.app.utilities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showWithButtonDescriptions
import org.jetbrains.anko.AlertBuilder
import org.json.JSONObject

/**
 * The base of the payment screens (card payments through [Stripe], [GooglePay], licence checkout
 * in [LicensePayment]): the screen it runs in, what is bought, and the steps of a payment from the
 * request to the error and result reporting. Nothing here marks anything as paid; the server's
 * answer to the payment request decides.
 */
/**
 * The screen the payment runs in, or null once it is gone ([Payment.toolbarActivity]). Not a member:
 * a fragment implementer's own `activity` (Fragment.getActivity, final) is another type.
 */
val Payment.activity: ToolbarActivity? get() = toolbarActivity

interface Payment {

    /** The screen the payment runs in, or null once it is gone. */
    val toolbarActivity: ToolbarActivity?

    /** The progress indicator shown while a payment request runs. */
    val progressView: View?

    val loadingView: View?
        get() = progressView

    /** Why the payment screen was opened (for analytics). */
    val reason: String

    /** The product being bought. */
    val product: String

    /** The purchase flow (for analytics and the payment request). */
    val flow: String

    /** The price of what is bought, when known. */
    val price: Double?

    /** The currency code of [price], when not USD. */
    val currency: String?

    /** Where the payment comes from; passed on with the payment-success event. */
    val source: String

    /** Screens shown as a half sheet (the PDF tools' payment) use their own gateway account. */
    val isHalfSheet: Boolean
        get() = false

    val totalPrice: Double
        get() = price ?: 0.0

    /** Shows or hides the payment progress. */
    fun setLoading(loading: Boolean) {
        progressView?.setVisibilityWithTint(if (loading) View.VISIBLE else View.GONE)
    }

    /** Called right before a payment is started (card token, Google Pay sheet): the keyboard over the form closes. */
    fun prepareForPayment() {
        toolbarActivity?.hideKeyboard()
    }

    /** Sets up the payment before the screen's views exist: Google Pay's availability. */
    fun initPayment(savedInstanceState: Bundle?, activity: ToolbarActivity) {
        setupGooglePay(savedInstanceState, activity)
    }

    fun onViewCreated(savedInstanceState: Bundle?)

    /** Sets up the payment views once they exist: the card form. */
    fun setupViews(savedInstanceState: Bundle?) {
        initCardForm(savedInstanceState)
    }

    /** Sets up Google Pay ([GooglePay] does); a screen without Google Pay has nothing to set up. */
    fun setupGooglePay(savedInstanceState: Bundle?, activity: ToolbarActivity) = Unit

    fun isGooglePayAllowed(allowed: Boolean?): Boolean? = allowed

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /** Keeps the card form's prefilled state across recreation. */
    fun onSaveInstanceState(outState: Bundle) {
        saveCardState(outState)
    }

    fun fetchExistingCardDetails()

    fun initCardForm(savedInstanceState: Bundle?)

    fun saveCardState(outState: Bundle)

    fun logPaymentEvent()

    fun onPaymentFinished(success: Boolean)

    /** Sends the payment with a new card token or a saved card: the screen's [purchase]. */
    fun sendPayment(stripeToken: String? = null, cardWithCvcTokenId: String? = null) = purchase(stripeToken, cardWithCvcTokenId)

    fun processPayment(
        stripeToken: String?,
        cardWithCvcTokenId: String?,
        paymentTypeInfo: JSONObject,
        method: PaymentMethod,
        saveCard: Boolean,
        acceptSavedCard: Boolean
    )

    /** Sends the payment request to the server (the gateway endpoint of [method], JSONObject.processPayment); [callback] gets the server's response. */
    fun requestPayment(paymentTypeInfo: JSONObject, method: PaymentMethod, callback: (Any) -> Unit) = paymentTypeInfo.processPayment(method, callback)

    /** The handler of the server's answer to a payment request. */
    fun processPaymentCallback(
        joParams: JSONObject,
        payingWithCredits: Boolean,
        method: PaymentMethod,
        sourceOrToken: String?
    ): (Any) -> Unit = ProcessPaymentResultHandler(this, joParams, payingWithCredits, method, sourceOrToken.orEmpty())

    /** Whether the server's answer to the payment request reports a completed payment. */
    fun isSuccessResult(result: JSONObject?, joParams: JSONObject): Boolean

    fun purchase(stripeToken: String? = null, stripeId: String? = null)

    fun showCommonError(message: String?, dismissOnError: Boolean)

    /** An error with a support option; [errorSource] names where it came from ("stripe"). */
    fun showError(errorSource: String?, error: String, paymentTypeInfo: JSONObject?)

    /**
     * An error alert with [message]; a message not localised gets a translate button when the app
     * language isn't English.
     */
    fun showErrorMessage(message: String, notLocalized: Boolean) {
        setLoading(false)
        activity?.alertCompat(message) {
            CommonErrorAlertBuilder(notLocalized, this@Payment, message)(this)
        }?.showWithButtonDescriptions()
    }

    /** The OK button of a payment error alert; with [dismissOnError] it also closes the screen. */
    fun AlertBuilder<*>.showCommonErrorCallback(dismissOnError: Boolean) {
        positiveButton(android.R.string.ok) {
            if (dismissOnError)
                activity?.finish()
        }
    }

    /** Opens the purchase feedback form for a payment error. */
    fun showPaymentErrorCallback(data: JSONObject?, errorSource: String?, error: String) {
        ShowErrorAction(this, data, errorSource ?: "payment", error)()
    }

    /** Records a payment failure of [errorSource] ("google_pay", ...) in the app log, with the request/response [details] when there are any. */
    fun logPaymentError(errorSource: String, error: String, details: Any?) =
        com.dorderio.core.util.logWarning("Payment error ($errorSource): $error" + (details?.let { " - $it" } ?: ""))
}
