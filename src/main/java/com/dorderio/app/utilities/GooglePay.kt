/*
 * Runs the Google Pay side of a Stripe checkout: it asks the Wallet client whether Google Pay is
 * ready, opens the payment sheet and turns the returned Google Pay data into a Stripe Token.
 * setupGooglePay must run first, because it builds the PaymentsClient that checkGooglePayAvailable
 * and loadPaymentData read. It also decides, from saved state, whether to check availability,
 * start the flow at once or do nothing. loadPaymentData opens the sheet with request code 4123,
 * and onActivityResult handles that result, passing a parsed token to onSuccess or hiding the
 * loading view and logging the error. The companion object holds one cached JSON factory per
 * publishable key, shared by every implementation.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.intentToString
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.setVisibility
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.stripe.android.GooglePayConfig
import com.stripe.android.GooglePayJsonFactory
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Token
import java.util.Currency
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONObject

interface GooglePay : Stripe {
    /**
     * Assigned in setupGooglePay; checkGooglePayAvailable and loadPaymentData read it, so setup
     * has to run before either of them.
     */
    var paymentsClientHolder: PaymentsClientHolder
    /**
     * Three states: null means not yet known and makes setupGooglePay run an availability check,
     * true starts the payment flow, false leaves Google Pay off. It survives activity recreation
     * through onSaveInstanceState.
     */
    var supportsGooglePay: Boolean?

    fun startPaymentFlow()

    class PaymentsClientHolder(val client: PaymentsClient)

    companion object {
        // Key last passed to init; while it is null, getJsonFactory falls back to
        // Stripe.printStripeKey.
        var publishableKey: String? = null

        private var jsonFactory: GooglePayJsonFactory? = null
        // Builds the factory on first use and reuses it until init sees a different key and clears
        // the cache.
        private fun getJsonFactory(): GooglePayJsonFactory {
            if (jsonFactory == null) {
                jsonFactory = GooglePayJsonFactory(
                    GooglePayConfig(publishableKey ?: Stripe.printStripeKey),
                    true
                )
            }
            return jsonFactory!!
        }

        fun init(context: Context, publishableKey: String) {
            PaymentConfiguration.init(context, publishableKey)
            // Only a changed key drops the cached factory, so repeated init calls with the same
            // key keep it.
            if (publishableKey != this.publishableKey) {
                this.publishableKey = publishableKey
                jsonFactory = null
            }
        }
    }

    /**
     * Shows a progress dialog, then asks the Wallet client on the main coroutine whether Google
     * Pay can be used; the answer arrives later through the task listeners. Dismissing the dialog
     * also hides loadingView.
     */
    private fun checkGooglePayAvailable(activity: ToolbarActivity) {
        activity.showProgressDialog(R.string.loading)
        activity.progressDialog?.setOnDismissListener { loadingView?.let { setVisibility(View.GONE, it) } }

        launchOnMain(activity.lifecycleScope) {
            val isOnline = com.dorderio.app.utilities.isOnline
            if (!isOnline)
                this@GooglePay.activity.showOfflineError()

            // The request only asks about readiness; the billing address is marked optional, in
            // full format.
            val request =
                getJsonFactory().createIsReadyToPayRequest(
                    billingAddressParameters = GooglePayJsonFactory.BillingAddressParameters(
                        isRequired = false,
                        format = GooglePayJsonFactory.BillingAddressParameters.Format.Full))

            val str = request.toString()
            Logger2.debug("Google Pay isReadyToPay: $str")

            // The Wallet API takes its own request type, so the Stripe JSON is serialized to a
            // string and parsed back through fromJson.
            val readyToPay: Task<Boolean> = paymentsClientHolder.client.isReadyToPay(IsReadyToPayRequest.fromJson(str))

            // Completion goes to OnReadyToPayComplete. A failure is logged with the request JSON
            // as details, and a cancelled task marks Google Pay as unsupported.
            readyToPay.addOnCompleteListener(OnReadyToPayComplete(this@GooglePay))
            readyToPay.addOnFailureListener { logPaymentError("google_pay", it.localizedMessage ?: it.javaClass.simpleName, request) }
            readyToPay.addOnCanceledListener { supportsGooglePay = false }
        }
    }

    /**
     * Opens the Google Pay sheet for the current total; the outcome comes back through
     * onActivityResult with request code 4123. Returns without doing anything when no activity is
     * attached.
     */
    fun loadPaymentData(transactionId: String?, countryCode: String?) {
        val activity = this.activity ?: return
        // Falls back to USD when no currency is set.
        val currencyCode = currency ?: "USD"
        prepareForPayment()
        loadingView?.let { setVisibility(View.VISIBLE, it) }

        // The price is sent in minor units: totalPrice is multiplied by 10 to the power of the
        // currency's fraction digits and rounded. So 12.34 USD, with 2 digits, becomes 1234, and
        // the rounding absorbs floating-point results such as 1233.9999. 1500 JPY, with 0 digits,
        // stays 1500.
        val request = getJsonFactory().createPaymentDataRequest(
                GooglePayJsonFactory.TransactionInfo(
                    currencyCode = currencyCode,
                    totalPriceStatus = GooglePayJsonFactory.TransactionInfo.TotalPriceStatus.Final,
                    countryCode = countryCode,
                    transactionId = transactionId,
                    totalPrice = (totalPrice * 10.0.pow(Currency.getInstance(currencyCode).defaultFractionDigits)).roundToInt(),
                    checkoutOption = GooglePayJsonFactory.TransactionInfo.CheckoutOption.CompleteImmediatePurchase),
                billingAddressParameters = GooglePayJsonFactory.BillingAddressParameters(
                    isRequired = false,
                    format = GooglePayJsonFactory.BillingAddressParameters.Format.Full),
                shippingAddressParameters = GooglePayJsonFactory.ShippingAddressParameters(),
                isEmailRequired = false,
                merchantInfo = GooglePayJsonFactory.MerchantInfo(merchantName = "Example Merchant"))

        val str = request.toString()
        Logger2.debug("Google Pay loadPaymentData: $str")

        // Same JSON round trip as in the readiness check.
        val task = paymentsClientHolder.client.loadPaymentData(PaymentDataRequest.fromJson(str))

        // resolveTask needs a live activity to show the sheet, so a destroyed activity skips the
        // launch.
        activity.takeIf { !it.isDestroyed }?.let {
            AutoResolveHelper.resolveTask(
                task,
                activity,
                4123
            )
        }
    }

    /**
     * Restores supportsGooglePay from saved state, forcing false when card payment is unavailable,
     * then creates the Wallet client and acts on the three-state value. Unknown runs the
     * availability check, true starts the payment flow after a zero delay, and false does nothing.
     */
    override fun setupGooglePay(savedInstanceState: Bundle?, activity: ToolbarActivity) {
        supportsGooglePay =
            if (!isCardPaymentAvailable)
                false
            else if (savedInstanceState?.containsKey("SUPPORTS_GOOGLE_PAY") == true)
                savedInstanceState.getBoolean("SUPPORTS_GOOGLE_PAY")
            else
                null

        // Production is used when either instantPaymentTesting or hasLiveCredentials is set;
        // otherwise the test environment is used.
        val wallet = Wallet.getPaymentsClient(
            activity,
            Wallet.WalletOptions.Builder()
                .setEnvironment(
                    if (ServerConfig.instantPaymentTesting || ServerConfig.hasLiveCredentials)
                        WalletConstants.ENVIRONMENT_PRODUCTION
                    else
                        WalletConstants.ENVIRONMENT_TEST)
                .build())
        paymentsClientHolder = GooglePay.PaymentsClientHolder(wallet)

        when (supportsGooglePay) {
            null -> checkGooglePayAvailable(activity)
            // Errors from startPaymentFlow are logged rather than thrown. The exception is
            // CancellationException, which is rethrown so cancellation still propagates.
            true -> runDelayed(0L) {
                try {
                    startPaymentFlow()
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t
                    Logger2.log(6, t)
                }
            }
            false -> {}
        }
    }

    /**
     * Handles two request codes. 4124 returns from a resolution started further down and, on
     * success, reruns the availability check; 4123 carries the payment sheet result from
     * loadPaymentData.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Check availability again
            requestCode == 4124 && resultCode == Activity.RESULT_OK -> {
                val toolbarActivity = activity
                if (toolbarActivity != null)
                    checkGooglePayAvailable(toolbarActivity)
            }
            // Result of the payment data request started in loadPaymentData
            requestCode == 4123 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val paymentData = if (data != null) PaymentData.getFromIntent(data) else null

                        // The Google Pay token is itself a JSON string nested under
                        // paymentMethodData.tokenizationData, so it is parsed a second time before
                        // Token.fromJson reads it.
                        val token = if (paymentData != null) {
                            val result = try {
                                Result.success(
                                    Token.fromJson(
                                        JSONObject(
                                            JSONObject(paymentData.toJson())
                                                .getJSONObject("paymentMethodData")
                                                .getJSONObject("tokenizationData")
                                                .getString("token")
                                        )
                                    )
                                )
                            } catch (e: CancellationException) {
                                throw e
                            } catch (t: Throwable) {
                                Logger2.log(6, t)
                                Result.failure(t)
                            }

                            // On a parse failure the loading view is hidden and the error is
                            // logged. The details are the full payment JSON, or an intent dump if
                            // that JSON can't be built, and the method returns without calling
                            // onSuccess.
                            val error = result.exceptionOrNull()
                            if (error != null) {
                                loadingView?.let { setVisibility(View.GONE, it) }
                                val msg = error.localizedMessage ?: error.message ?: error.javaClass.simpleName
                                val details = try {
                                    JSONObject(paymentData.toJson())
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (t: Throwable) {
                                    Logger2.log(6, t)
                                    data?.let { JSONObject().put("intent", intentToString(0, it)) }
                                }
                                logPaymentError("google_pay", msg, details)
                                return
                            }
                            result.getOrNull()
                        } else null

                        // A null token here means there was no intent data, no PaymentData in it,
                        // or no token came back; each case is logged as missing data along with
                        // the intent dump.
                        if (token != null) {
                            onSuccess(token)
                        } else {
                            loadingView?.let { setVisibility(View.GONE, it) }

                            val intentJson = data?.let { JSONObject().put("intent", intentToString(0, it)) }
                            val msg = "Intent data missing or invalid on Google Pay success " + (intentJson ?: "")
                            Logger2.error(Exception(msg))
                            logPaymentError("google_pay", msg, intentJson)
                        }
                    }
                    // The user closed the sheet: loading is cleared and a cancelled message is
                    // shown.
                    Activity.RESULT_CANCELED -> {
                        loadingView?.let { setVisibility(View.GONE, it) }
                        setLoading(false)
                        showToastRes(activity, R.string.request_cancelled)
                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        // The error branches run inside the userNeedsToGoOnline callback, and
                        // their order matters. Being offline wins over any status, and a status
                        // with a resolution is handled before its code is checked.
                        activity.userNeedsToGoOnline { isOffline ->
                            loadingView?.let { setVisibility(View.GONE, it) }

                            val status = AutoResolveHelper.getStatusFromIntent(data)

                            when {
                                isOffline -> {
                                    setLoading(false)
                                }
                                status != null && status.hasResolution() -> {
                                    setLoading(false)
                                    Logger2.warning(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                                    // Launching the resolution with 4124 means a successful result
                                    // comes back to the first branch of this method and rechecks
                                    // availability.
                                    activity?.startIntentSenderForResult(status.resolution!!.intentSender, 4124, null, 0, 0, 0)
                                }
                                status != null && status.statusCode == CommonStatusCodes.NETWORK_ERROR -> {
                                    Logger2.warning(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                                    showToastRes(activity, R.string.please_check_your_connection)
                                }
                                status != null && status.statusCode == CommonStatusCodes.DEVELOPER_ERROR -> {
                                    Logger2.error(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                                    // Developer errors are reported by name, so the message reads
                                    // google_pay_ followed by the lower-cased status code name.
                                    logPaymentError("google_pay", "google_pay_" + CommonStatusCodes.getStatusCodeString(status.statusCode).toLowerCaseUS(), null)
                                }
                                status != null -> {
                                    Logger2.error(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                                    logPaymentError("google_pay", "Google Pay ${status.statusCode} - " + status.statusMessage, null)
                                }
                                else -> {
                                    val intentJson = data?.let { JSONObject().put("intent", intentToString(0, it)) }
                                    val msg = "Intent data missing or invalid on Google Pay failure " + (intentJson ?: "")
                                    Logger2.error(Exception(msg))
                                    logPaymentError("google_pay", msg, intentJson)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes supportsGooglePay only when it is known and removes the key otherwise, so a null
     * value restores as null and setupGooglePay checks availability again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        supportsGooglePay?.let { outState.putBoolean("SUPPORTS_GOOGLE_PAY", it) }
            ?: outState.remove("SUPPORTS_GOOGLE_PAY")
    }
}
