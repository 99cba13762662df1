package com.dorderio.app.activity.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Address
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.base.hideKeyboard
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.Stripe
import com.dorderio.app.utilities.toastError
import com.dorderio.core.activity.ToolbarActivity
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.core.util.error
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.imeDone
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.putJson
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.stripe.android.view.CardMultilineWidget
import kotlinx.android.synthetic.main.activity_order_print_payment.*
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Final payment step of the print order flow, reusing the address form from its parent for the
 * billing address and adding card or Google Pay payment.
 */
class OrderPrintPaymentActivity : OrderPrintAddressActivity(), GooglePay {

    override val flow = "Print"
    val stepIndex: Int = 4
    override val isEnterBillingAddressEnabled = true
    private var googlePayAvailable: Boolean? = null

    /** The card widget's rows keep the layout's own margins (as StripePayment's). */
    override val topMargin: Int? get() = null

    /** The card form is set up: a saved card is looked up to prefill it (as the other card payment screens do). */
    override fun onCardFieldsReady() {
        fetchExistingCardDetails()
    }

    /** Why the payment screen was opened (for analytics): the print order's payment step. */
    override val reason: String get() = "Order print"

    /** The order's prices are in its quote's currency. */
    override val currency: String? get() = order.quote?.currencyCode

    /** Passed on with the payment-success event: the product paid for (as the licence payment screen). */
    override val source: String get() = product

    /** The print checkout takes cards (and Google Pay, which needs card payments). */
    override val isCardPaymentAvailable: Boolean get() = true

    /** The CVC is the card form's last field (as on the other card payment screens). */
    override val isCvcFieldLast: Boolean get() = true

    /** The method's button is checked and the form follows it ([paymentMethod]). */
    override fun setPaymentMethod(paymentMethod: PaymentMethod) {
        this.paymentMethod = paymentMethod
    }

    /** The views are set up in onCreateFromBundle (address form, card form, payment methods). */
    override fun onViewCreated(savedInstanceState: Bundle?) = Unit

    /** A payment is about to start (card token request, Google Pay sheet): the keyboard over the form closes. */
    override fun prepareForPayment() {
        hideKeyboard()
    }

    /** A card token or a saved card pays for the order. */
    override fun purchase(stripeToken: String?, stripeId: String?) {
        sendPayment(stripeToken, stripeId)
    }

    /** Sends the order's payment ([joParams]: the order reference and discount code) with the card token or saved card. */
    private fun submitPayment(token: String?, tokenType: String?, joParams: JSONObject, method: PaymentMethod) {
        processPayment(token, tokenType, joParams, method, false, false)
    }

    /**
     * The "enter billing address" box: checked, the form takes a billing address of its own;
     * unchecked, the delivery address is the billing address again ([prefillAddress]).
     */
    private fun onEnterBillingAddressChecked(isChecked: Boolean) {
        address = prefillAddress
        fillFormWithAddress()
        updateFieldVisibility(enteringFullAddress)
    }

    /** "Enter code": the discount code field and its apply button show in place of the button. */
    private fun onClickEnterDiscountCode() {
        bEnterCode.visibility = View.GONE
        etDiscountCode.visibility = View.VISIBLE
        bApplyDiscount.visibility = View.VISIBLE
        etDiscountCode.requestFocus()
    }

    /** Checks the typed discount code for this order with the print API ([onDiscountCodeChecked] applies it). */
    private fun onClickApplyDiscount() {
        val code = etDiscountCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty())
            return

        setProgressVisibility(View.VISIBLE)
        FirestarterK<JSONObject>(
            lifecycleScope,
            "business/print-order/${order.id}/discount-code/${Uri.encode(code)}",
            null,
            ServerConfig.apiUrl()
        ) { response ->
            onDiscountCodeChecked(code, response)
        }
    }

    /** What runs when the screen started by [startForResult] returns. */
    private var onScreenResult: (() -> Unit)? = null

    /** Starts [intent] and runs [onResult] once that screen returns, whatever its result. */
    private fun startForResult(intent: Intent, onResult: () -> Unit) {
        onScreenResult = onResult
        startActivityForResult(intent, REQUEST_CONFIRMATION)
    }

    /**
     * Null while there is no launch data or Google Pay readiness is still unknown. False when the
     * print launch data is missing or disables it; the default is enabled except on local and test
     * servers.
     */
    override var supportsGooglePay: Boolean?
        get() {
            val launchData = Dorderio.launchData ?: return null
            val printLaunchData = launchData.optJSONObject("print")

            if (printLaunchData != null) {
                val defaultGooglePayEnabled = !ServerConfig.isLocal && !ServerConfig.isTest
                val googlePayEnabled = printLaunchData.optBoolean("google_pay_enabled", defaultGooglePayEnabled)

                if (googlePayEnabled) {
                    return googlePayAvailable
                }
            }

            return false
        }
        set(value) {
            googlePayAvailable = value
        }

    override lateinit var paymentsClientHolder: GooglePay.PaymentsClientHolder

    private var deliveryAddress: Address? = null

    override val layoutRes: Int get() = R.layout.activity_order_print_payment

    val activity: ToolbarActivity get() = this

    override val progressView: View? get() = findViewById(R.id.progressMain)

    override val isBilling get() = true
    val enteringEmail: Boolean get() = false

    override val isEnteringBillingAddress get() = cbEnterBillingAddress.isChecked

    val paymentMethodName: String get() = paymentMethod.flow

    val orderTitle: String? get() = order.quote?.title
    override val prefillAddress: Address? get() = deliveryAddress.takeUnless { cbEnterBillingAddress.isChecked } ?: super.prefillAddress

    override val product get() = "print_size_${order.paperSize}_paper_${order.paperType}_coating_${order.coatingType}"

    override val price: Double? get() = orderTotal(order, shippingMethod, discountPercent)

    override fun onEventMainThread(event: Event) {
        // Only applies a selection sent for this instance, matched by its hashCode.
        when (event.key) {
            "cmdExecuteAction" -> if (event.value == hashCode())
                paymentMethod = event.payload as PaymentMethod
            else -> super.onEventMainThread(event)
        }
    }

    fun onDiscountCodeChecked(discountCode: String, result: ApiResponse<*>) {
        setProgressVisibility(View.GONE)

        val joResult = result.data as JSONObject?

        if (joResult != null && joResult.optBoolean("valid")) {
            this.discountCode = discountCode
            // The percent is rounded to a whole number, so 12.5 becomes 13 and a missing value
            // becomes 0.
            discountPercent = joResult.optDouble("percent_off", 0.0).roundToInt()

            updatePriceSummary()

            showToastRes(R.string.validation_success)
        } else if (result.data != null) {
            etDiscountCode.error(R.string.invalid_discount_code)
        } else {
            toastError()
        }
    }

    override val toolbarActivity: ToolbarActivity
        get() = this

    /** The list's loading state and the payment progress both follow [loading]. */
    override fun setLoading(loading: Boolean) {
        super<OrderPrintAddressActivity>.setLoading(loading)
        super<GooglePay>.setLoading(loading)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val stripeKey = Stripe.printStripeKey
        GooglePay.init(this, stripeKey)

        // A delivery address restored from saved state wins over the one passed in the intent. It
        // is set before super.onCreate so that prefillAddress can use it during setup.
        deliveryAddress =
            savedInstanceState?.getExtra<Address?>("DELIVERY_ADDRESS", DeliveryAddressTypeToken())
                ?: intent.extras?.let { args ->
                args.getExtra<Address?>("argPrintAddress", ArgAddressTypeToken())
            }

        super.onCreate(savedInstanceState)

        setupGooglePay(savedInstanceState, this)

        // Restores the method by ordinal, so reordering PaymentMethod entries would restore the
        // wrong method from saved state.
        val selectedMethod = savedInstanceState?.getInt("PAYMENT_METHOD")?.let { ordinal ->
            PaymentMethod.values()[ordinal]
        } ?: paymentMethod

        paymentMethod = selectedMethod

        if (savedInstanceState == null)
            Analytics.logEvent("Order print payment", true, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CONFIRMATION)
            (onScreenResult ?: { setResult(RESULT_OK); finish() }).also { onScreenResult = null }.invoke()
        super<OrderPrintAddressActivity>.onActivityResult(requestCode, resultCode, data)
        super<GooglePay>.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Derived from the radio group, so anything not checked as Google Pay counts as card.
     */
    @set:JvmName("checkPaymentMethod")
    var paymentMethod: PaymentMethod
        get() {
            return if (rgPaymentMethod.checkedButtonId == R.id.rbGooglePay)
                PaymentMethod.GOOGLE_PAY
            else
                PaymentMethod.CARD
        }
        set(method) {
            rgPaymentMethod.check(
                if (method == PaymentMethod.CARD) R.id.rbCard else R.id.rbGooglePay
            )

            cardInput.visibility = if (method == PaymentMethod.CARD) View.VISIBLE else View.GONE

            // With card input shown, the address fields move on to the card form. Otherwise Done
            // submits the address directly.
            val imeOptions = if (method == PaymentMethod.CARD)
                EditorInfo.IME_ACTION_NEXT
            else
                EditorInfo.IME_ACTION_DONE

            etAddress.imeOptions = imeOptions
            etPostcode.imeOptions = imeOptions

            if (method == PaymentMethod.CARD) {
                etAddress.setOnEditorActionListener(null)
                etPostcode.setOnEditorActionListener(null)
                // Done on the card form's last field (the CVC) submits the address and the card.
                cardInput.findViewById<android.widget.TextView>(R.id.et_cvc).imeDone { submitAddress() }
            } else {
                etAddress.imeDone { submitAddress() }
                etPostcode.imeDone { submitAddress() }
            }
        }

    /** A payment method button was checked: its method applies (the card fields show only for cards). */
    private fun onPaymentMethodChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        if (isChecked)
            paymentMethod = if (checkedId == R.id.rbGooglePay) PaymentMethod.GOOGLE_PAY else PaymentMethod.CARD
    }

    fun onPaymentMethodSelected(method: PaymentMethod) {
        if (method != paymentMethod) {
            paymentMethod = method
        }
    }

    override fun startPaymentFlow() {
        rgPaymentMethod.visibility = View.VISIBLE

        // Google Pay becomes the default unless a method was already picked
        if (cardWidget.tag == null) {
            paymentMethod = PaymentMethod.GOOGLE_PAY
        }
    }

    /**
     * Without a separate billing address, the stored address and shipping method go straight to
     * payment. Nothing happens if either is missing.
     */
    override fun submitAddress() {
        if (cbEnterBillingAddress.isChecked) {
            super.submitAddress()
        } else {
            address?.let { address ->
                shippingMethod?.let { shippingMethod ->
                    applyDeliveryOptions(address, shippingMethod)
                }
            }
        }
    }

    override fun setAddressSelection(address: Address?, completed: Boolean) {
        updateBillingAddress(address, completed, cbEnterBillingAddress.isChecked)
    }

    fun updateBillingAddress(address: Address?, completed: Boolean, isEntering: Boolean) {
        // Stays checked whenever an address was completed, even if the user had not been entering
        // one.
        cbEnterBillingAddress.isChecked = completed || isEntering
        this.address?.billingAddressId = address?.id

        // With no selected address, the form falls back to the delivery address or the parent's
        // prefill.
        if (address == null)
            this.address = prefillAddress

        updateFieldVisibility(enteringFullAddress)
    }

    override fun applyBillingAddress(order: PrintOrder, billingAddress: Address?) {
        order.billingAddressId = billingAddress?.id
    }

    override fun applyDeliveryOptions(address: Address, shippingMethod: ShippingMethod) {
        this.address = address
        this.shippingMethod = shippingMethod

        // Payment needs the shipping promise uid to build the order reference. Without it, an
        // error is reported with the order and the chosen shipping method attached.
        if (shippingMethod.uid == null) {
            val params = JSONObject(order.toJson().toString())
            params.put("user_selected_shipping_method", JSONObject(shippingMethod.toJson()))
            showError("print_api", "missing_print_order_uid", params)
        }  else {
            when (paymentMethod) {
                // Google Pay starts its sheet immediately. Card payment waits for the user to
                // complete the card fields.
                PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                    loadPaymentData(order.id!!, address.countryCode!!)
                    return
                }
                PaymentMethod.CARD -> {
                    submitCard(cardInput, null)
                    return
                }
                else -> Unit
            }
        }
    }

    override fun sendPayment(token: String?, tokenType: String?) {
        // The order reference combines the order id and the shipping promise uid, for example
        // "42-abc".
        val joParams = JSONObject().put("order", "${order.id}-${shippingMethod!!.uid}")
        discountCode?.let { joParams.put("discount_code", it) }
        submitPayment(token, tokenType, joParams, paymentMethod)
    }

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        initCardForm(savedInstanceState)

        // The screen cannot work without an address (unless billing is being entered) and a
        // shipping method, so it logs which one is missing and closes.
        if ((address == null && !cbEnterBillingAddress.isChecked) || shippingMethod == null) {
            if (address == null && !cbEnterBillingAddress.isChecked)
                logException(Exception("Address null in order print payment"))

            if (shippingMethod == null)
                logException(Exception("Shipping method null in order print payment"))

            toastError()
            finish()
            return
        }

        // On recreation, the form state comes back from the saved bundle instead of being
        // refilled.
        if (savedInstanceState == null) {
            fillFormWithAddress()
        }

        rgPaymentMethod.addOnButtonCheckedListener(this::onPaymentMethodChecked)
        bEnterCode.visibility = if (discountCode == null) View.VISIBLE else View.GONE
        cbEnterBillingAddress.setOnCheckedChangeListener { _, isChecked -> onEnterBillingAddressChecked(isChecked) }
        bEnterCode.setOnClickListener { onClickEnterDiscountCode() }
        bApplyDiscount.setOnClickListener { onClickApplyDiscount() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<OrderPrintAddressActivity>.onSaveInstanceState(outState)
        super<GooglePay>.onSaveInstanceState(outState)

        outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
        // The key is removed when there is no address, so a stale value cannot be restored.
        deliveryAddress?.let { outState.putJson("DELIVERY_ADDRESS", it)} ?: outState.remove("DELIVERY_ADDRESS")
    }

    override fun isSuccessResult(response: JSONObject?, joParams: JSONObject): Boolean {
        // Success needs a payment id in the response. Returning false reports the missing
        // confirmation instead.
        val id = response?.let { optStringNull("id", null, it) }
        return if (id != null) {
            startForResult(
                intentFor<OrderPrintConfirmationActivity>(
                    "item" to id,
                    "argPrintOrder" to toJson(order),
                    "argPrintShippingMethod" to shippingMethod!!.toJson()
                )
            ) {
                // Closes this step with OK once the confirmation screen returns, whatever its
                // result.
                setResult(RESULT_OK)
                finish()
            }

            true
        } else {
            showError("print_api", "missing_payment_confirmation_id", response)
            false
        }
    }

    override val cardWidget: CardMultilineWidget get() = cardInput
    override fun refreshOrder() { }

    companion object {
        /** The request code of the order confirmation screen. */
        private const val REQUEST_CONFIRMATION = 9003
    }
}
