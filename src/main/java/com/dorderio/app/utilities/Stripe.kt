/*
 * Adds card payment through Stripe on top of Payment. It prefills the card widget with the
 * customer's saved card, turns typed card data into a Stripe token, and sends either the token or
 * the saved card id to the payment request. The saved card's id sits in the widget's tag, and the
 * text each field showed right after prefill sits in that field's tag. submitCard and
 * fetchExistingCardDetails compare the current text against those tags to tell an untouched
 * prefill from new input. saveCardState and initCardForm carry the tags across a saved instance
 * state, and the implementation itself receives createCardToken's result through onSuccess and
 * onError.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.os.bundleOf
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.base.hideKeyboard
import com.dorderio.app.model.SavedCard
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.cardPayment
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.set
import com.dorderio.core.util.ViewUtils
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.lifecycleScopeFor
import com.dorderio.core.util.log
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.core.exception.StripeException
import com.stripe.android.exception.CardException
import com.stripe.android.model.CardBrand
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import com.stripe.android.view.StripeEditText
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Calendar
import java.util.Currency
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Because it is also an ApiResultCallback<Token>, submitCard passes `this` as the tokenization
 * callback.
 */
interface Stripe : Payment, ApiResultCallback<Token> {

    /**
     * May be null: fetchExistingCardDetails and saveCardState then do nothing, but initCardForm
     * dereferences it with !! and throws.
     */
    val cardWidget: CardMultilineWidget?

    val topMargin: Int?

    fun createStripeClient(key: String): com.stripe.android.Stripe {
        // Throws NullPointerException when toolbarActivity is null.
        return com.stripe.android.Stripe(toolbarActivity!!, key)
    }

    /**
     * Called last in initCardForm, after fields are registered, tags restored and margins applied.
     */
    fun onCardFieldsReady()

    /**
     * When false, fetchExistingCardDetails neither fetches nor restores anything.
     */
    val isCardPaymentAvailable: Boolean

    /**
     * Called with CARD whenever a saved card is prefilled or an untouched prefill is found again.
     */
    fun setPaymentMethod(paymentMethod: PaymentMethod)

    /**
     * When true, the CVC field's keyboard action becomes Done; otherwise its IME options are left
     * as they are.
     */
    val isCvcFieldLast: Boolean

    /**
     * Takes one of two paths: with an empty card number it fetches the customer's cards and
     * prefills one; with typed text that still equals the prefill tags it only clears errors and
     * reselects CARD.
     */
    override fun fetchExistingCardDetails() {
        val cardWidget = cardWidget ?: return
        val cardNumberView = cardWidget.findViewById<StripeEditText>(R.id.et_card_number)
        val cardExpiryView = cardWidget.findViewById<StripeEditText>(R.id.et_expiry)
        val cardCvcView = cardWidget.findViewById<StripeEditText>(R.id.et_cvc)
        val activity = toolbarActivity ?: return
        val publishableKey = PaymentConfiguration.getInstance(activity).publishableKey
        if (isCardPaymentAvailable) {
            runDelayed(0L) {
                if (cardNumberView.getTrimmedText().isEmpty()) {
                    // The endpoint's gateway segment comes from the first branch whose key equals
                    // the active publishable key. For example, a key equal to printStripeKey gives
                    // "payment/gateway/stripe/print/customer/info", and an unmatched key gives
                    // "pdf" on a half sheet, otherwise "dorderio".
                    progressView?.setVisibilityWithTint(View.VISIBLE)

                    // The gateway account is picked by the publishable key in use
                    FirestarterK<Any>(
                        scope = cardWidget.lifecycleScopeFor,
                        endpoint = "payment/gateway/stripe/${when (publishableKey) {
                            StripeKeys.printStripeKey -> "print"
                            if (!ServerConfig.isDev && !ServerConfig.isStaging) {
                                getTextResource(R.string.license_stripe_key_test)
                            } else {
                                getTextResource(R.string.license_stripe_key_live)
                            } -> "sing-shutter"
                            StripeKeys.upsellStripeKey -> "sing-sub"
                            else -> if (isHalfSheet) "pdf" else "dorderio"
                        }}/customer/info",
                        completion = { apiResponse ->
                            progressView?.setVisibilityWithTint(View.GONE)

                            apiResponse.data?.let {
                                // Checked again because the user may have typed while the request
                                // was running; typed input is never overwritten.
                                if (cardNumberView.getTrimmedText().isEmpty()) {
                                    try {
                                        // A missing "cards" array leaves cards null, so no card is
                                        // chosen and nothing is prefilled.
                                        val cards = (it as JSONObject).optJSONArray("cards")?.toString()
                                            ?.fromJsonOrNull<List<SavedCard>>()
                                        // Uses the card whose id equals "default_source". With no
                                        // default, or no matching id, it falls back to the first
                                        // card, and an empty list gives null.
                                        val defaultCard = it.optStringNull("default_source")
                                        val card = defaultCard?.let { defaultCardId ->
                                            cards?.find { savedCard -> savedCard.id == defaultCardId }
                                        } ?: cards?.firstOrNull()

                                        if (card != null) {
                                            // Matches the saved brand text against each CardBrand
                                            // display name, ignoring case; if none matches,
                                            // CardBrand.fromCode decides.
                                            val cardBrand = CardBrand.values().find {
                                                card.brand?.contentEquals(it.displayName, true) == true
                                            } ?: CardBrand.fromCode(card.brand)

                                            // Only prefill a card that hasn't expired yet
                                            val today = Calendar.getInstance()
                                            val year = today.get(Calendar.YEAR)

                                            // Calendar.MONTH counts from 0, hence the +1. Within
                                            // the expiry year, in April MONTH is 3, so 3 + 1 = 4
                                            // <= 4 keeps a card expiring in April and drops one
                                            // that expired in March.
                                            if (year < card.expiryYear
                                                || year == card.expiryYear && today.get(Calendar.MONTH) + 1 <= card.expiryMonth
                                            ) {
                                                // cvcLength is a set of allowed lengths, and
                                                // single() throws unless the brand has exactly one
                                                // length; that throw lands in the catch below, which
                                                // logs it and skips the prefill before any field is set.
                                                val cvcMask = "•".repeat(cardBrand.cvcLength.single())
                                                // Error display is switched off before the masked
                                                // text goes in, and again after clearErrors below.
                                                cardNumberView.shouldShowError = false
                                                cardExpiryView.shouldShowError = false
                                                cardCvcView.shouldShowError = false

                                                cardWidget.setCardNumber(
                                                    when (cardBrand) {
                                                        // The mask is followed by last4. For last4 "1234"
                                                        // the number shows as "•••• •••••• •1234" for
                                                        // American Express, "•••• •••••• 1234" for Diners
                                                        // Club, and "•••• •••• •••• 1234" for other brands.
                                                        CardBrand.AmericanExpress -> "•••• •••••• •"
                                                        CardBrand.DinersClub -> "•••• •••••• "
                                                        else -> "•••• •••• •••• "
                                                    } + card.last4
                                                )
                                                cardWidget.setExpiryDate(card.expiryMonth, card.expiryYear)
                                                cardWidget.setCvcCode(cvcMask)
                                                ViewUtils.clearErrors(cardNumberView, cardExpiryView, cardCvcView)
                                                cardNumberView.shouldShowError = false
                                                cardExpiryView.shouldShowError = false
                                                cardCvcView.shouldShowError = false
                                                cardCvcView.clearFocus()
                                                // The widget tag marks an active prefill. Each field
                                                // tag holds the text as displayed after the setters
                                                // ran, which later comparisons need to detect
                                                // untouched fields.
                                                cardWidget.tag = card.id
                                                cardNumberView.tag = cardNumberView.getTrimmedText()
                                                cardExpiryView.tag = cardExpiryView.getTrimmedText()
                                                cardCvcView.tag = cardCvcView.getTrimmedText()
                                                setPaymentMethod(PaymentMethod.CARD)
                                            }
                                        }
                                    } catch (t: Throwable) {
                                        // Cancellation is rethrown so the coroutine still cancels.
                                        // Any other failure, including the single() throw, is only
                                        // logged.
                                        if (t is CancellationException) {
                                            throw t
                                        } else {
                                            t.log()
                                        }
                                    }
                                }
                            }
                        }
                    )
                } else if (
                    cardNumberView.getTrimmedText() == cardNumberView.tag
                    && cardExpiryView.getTrimmedText() == cardExpiryView.tag
                    && cardCvcView.getTrimmedText() == cardCvcView.tag
                ) {
                    // The fields still show the prefill, for example after returning to the
                    // screen, so errors are cleared again.
                    ViewUtils.clearErrors(cardNumberView, cardExpiryView, cardCvcView)
                    cardNumberView.shouldShowError = false
                    cardExpiryView.shouldShowError = false
                    cardCvcView.shouldShowError = false
                    cardCvcView.clearFocus()
                    // CARD is reselected only when a saved card id is still held in the widget
                    // tag.
                    if (cardWidget.tag != null)
                        setPaymentMethod(PaymentMethod.CARD)
                }
            }
        }
    }

    /**
     * A successful payment records a purchase flag in prefs and rechecks user consent. Every
     * result goes to Analytics, while the Facebook purchase event is sent only for success with a
     * known positive price.
     */
    override fun onPaymentFinished(success: Boolean) {
        if (success) {
            getPrefs(null).set("prefsKeyMadePurchase", true)
            toolbarActivity?.provideUserConsent(shouldRecheckSalesSetting = true)
        }
        // An unknown price becomes -1.0, which is logged as is and keeps the Facebook branch below
        // from running.
        val price = price ?: -1.0
        val flow = flow
        val product = product
        Analytics.logPurchaseResult(success, flow, product, price, reason)

        if (success && price > 0.0) {
            val value = BigDecimal.valueOf(price)
            // The Facebook event is always reported in USD, whatever the currency property holds.
            val currencyCode = Currency.getInstance("USD")
            val parameters = bundleOf(
                "flow" to flow,
                "product" to product,
                "reason" to reason
            )

            FacebookPurchaseLogger.logPurchase(value, currencyCode, parameters)
        }
    }

    /**
     * Uses the same -1.0 default for an unknown price as onPaymentFinished.
     */
    override fun logPaymentEvent() {
        val price = price ?: -1.0
        Analytics.logStripeEvent(flow, product, price, reason)
    }

    /** The card form is done with: the keyboard goes away before the payment runs. */
    override fun prepareForPayment() {
        toolbarActivity?.hideKeyboard()
    }

    /** A card payment screen offers no Google Pay: nothing to set up ([GooglePay] does it). */
    override fun setupGooglePay(savedInstanceState: Bundle?, activity: ToolbarActivity) {}

    /** A new card token or a saved card pays for [product] (as LicensePayment's checkout). */
    override fun sendPayment(stripeToken: String?, cardWithCvcTokenId: String?) {
        purchase(stripeToken, cardWithCvcTokenId)
    }

    /**
     * The card payment request for [product] on the app's account ("pdf" or "dorderio", as the
     * purchase requests name it): the token or saved card goes with it, and the server's answer
     * decides (processPayment). GUESS: the product id is sent as "product".
     */
    override fun purchase(stripeToken: String?, stripeId: String?) {
        // Only the account and product go in here; processPayment adds the source or card and,
        // when there is no "items" key, the currency.
        val params = JSONObject()
            .put("account", if (isPdfFlavor) "pdf" else "dorderio")
            .put("product", product)

        // acceptSavedCard = false makes processPayment return without any request when both the
        // token and the card id are null.
        processPayment(stripeToken, stripeId, params, PaymentMethod.CARD, saveCard = false, acceptSavedCard = false)
    }

    /**
     * Registers the fields, restores the prefill tags, configures input and layout, then calls
     * onCardFieldsReady.
     */
    override fun initCardForm(savedInstanceState: Bundle?) {
        val cardWidget = cardWidget!!
        val cardNumberView = cardWidget.findViewById<StripeEditText>(R.id.et_card_number)
        val cardExpiryView = cardWidget.findViewById<StripeEditText>(R.id.et_expiry)
        val cardCvcView = cardWidget.findViewById<StripeEditText>(R.id.et_cvc)

        // Hands the three Stripe fields to cardPayment.textField.
        cardPayment.textField.cardNumber.set(cardNumberView)
        cardPayment.textField.expiration.set(cardExpiryView)
        cardPayment.textField.cvc.set(cardCvcView)

        // Keys match those written by saveCardState. A null bundle leaves every tag null, meaning
        // no prefill is active.
        cardWidget.tag = savedInstanceState?.getString("PREFILLED_CARD_ID")
        cardNumberView.tag = savedInstanceState?.getString("PREFILLED_CARD_NUMBER")
        cardExpiryView.tag = savedInstanceState?.getString("PREFILLED_EXPIRY")
        cardCvcView.tag = savedInstanceState?.getString("PREFILLED_CVC")

        cardWidget.setShouldShowPostalCode(false)
        cardNumberView.imeOptions = EditorInfo.IME_ACTION_NEXT
        if (isCvcFieldLast)
            cardCvcView.imeOptions = EditorInfo.IME_ACTION_DONE

        topMargin?.let {
            // topMargin is given in dp and converted to pixels. The same margin goes on the card
            // number row and the second row, and a null topMargin leaves the layout unchanged.
            val margin = it.toFloat().dpToPx().toInt()
            cardWidget.findViewById<View>(R.id.tl_card_number).apply {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
                requestLayout()
            }
            cardWidget.findViewById<View>(R.id.second_row_layout).apply {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
                requestLayout()
            }
        }

        onCardFieldsReady()
    }

    /**
     * Receives tokenization failures from createCardToken. Every branch below ends the loading
     * state, directly or through showError.
     */
    override fun onError(e: Exception) {
        logError(e)

        // The offline flag comes from ensureOnline and decides whether any dialog is shown at all.
        toolbarActivity.ensureOnline { offline ->
            progressView?.setVisibilityWithTint(View.GONE)

            // Falls back to message and then to an empty string, so a CardException with no text
            // skips the card dialog branch.
            val message = e.localizedMessage ?: e.message.orEmpty()

            // When the device is offline (the user was told to go online) only the loading state
            // is reset; the error dialogs below are shown when it is online.
            when {
                offline -> {
                    setLoading(false)
                }
                // Card errors with readable text are shown as-is in a dialog with only an OK
                // button.
                e is CardException && message.isNotEmpty() -> {
                    // Setup an alert dialog to notify the user there's been an error
                    setLoading(false)

                    toolbarActivity?.alertCompat(message) {
                        positiveButton(android.R.string.ok) {}
                    }?.showWithButtonDescriptions()
                }
                // Any other Stripe failure goes to showError, with "stripe" passed in place of a
                // token.
                e is StripeException -> {
                    showError("stripe", message, null)
                }
                else -> {
                    // Setup an alert dialog to notify the user there's been an error
                    setLoading(false)

                    // Non-Stripe failures offer a contact dialog, whose feedback form carries
                    // "payment_issue" and the raw exception message.
                    toolbarActivity?.showContactErrorDialog(
                        onContactClick = {
                            toolbarActivity?.showFeedbackForm(
                                support = Support.PURCHASE,
                                reportDebugInfo = true,
                                addToInfo = {
                                    it.put("reason", "payment_issue")
                                        .put("stripe_error", e.message)
                                }
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * Saves only while a prefill is active, so a form the user typed into freshly is not restored
     * as a saved card.
     */
    override fun saveCardState(outState: Bundle) {
        if (cardWidget?.tag != null) {
            cardWidget?.apply {
                outState.putString("PREFILLED_CARD_ID", tag?.toString())
                outState.putString("PREFILLED_CARD_NUMBER", findViewById<EditText>(R.id.et_card_number).tag?.toString())
                outState.putString("PREFILLED_EXPIRY", findViewById<EditText>(R.id.et_expiry).tag?.toString())
                outState.putString("PREFILLED_CVC", findViewById<EditText>(R.id.et_cvc).tag?.toString())
            }
        }
    }

    /**
     * The new token id is sent as the payment source.
     */
    override fun onSuccess(result: Token) {
        sendPayment(
            stripeToken = result.id
        )
    }

    /**
     * Charges the saved card directly when the prefill is untouched; otherwise it asks Stripe for
     * a new token, and the result arrives in onSuccess or onError.
     */
    fun submitCard(cardWidget: CardMultilineWidget, onDone: (() -> Unit)?) {
        val cardIdToken: String? = cardWidget.tag?.toString()

        if (cardIdToken != null) {
            // A prefilled saved card is charged directly as long as its fields are untouched
            this.cardWidget?.apply {
                val cardNumberView = findViewById<StripeEditText>(R.id.et_card_number)
                val cardExpiryView = findViewById<StripeEditText>(R.id.et_expiry)
                val cardCvcView = findViewById<StripeEditText>(R.id.et_cvc)
                if (
                    cardNumberView.getTrimmedText() == cardNumberView.tag
                    && cardExpiryView.getTrimmedText() == cardExpiryView.tag
                    && cardCvcView.getTrimmedText() == cardCvcView.tag
                ) {
                    // Returning here skips tokenization and onDone.
                    sendPayment(
                        cardWithCvcTokenId = cardIdToken
                    )
                    return
                }
            }
        }

        // Without an activity this returns silently and onDone is not called.
        val activity = toolbarActivity ?: return
        val publishableKey = PaymentConfiguration.getInstance(activity).publishableKey

        // Request a token from Stripe
        cardWidget.cardParams?.let { cardParams ->
            prepareForPayment()
            progressView?.setVisibilityWithTint(View.VISIBLE)
            // A fresh UUID on each call means each submission is a separate tokenization request.
            createStripeClient(publishableKey).createCardToken(cardParams, idempotencyKey = UUID.randomUUID().toString(), callback = this)
        } ?: run {
            // cardParams is null when the form does not hold a complete card, so nothing is sent
            // and only onDone runs.
            cardWidget.context.toast(R.string.please_make_sure_all_form_fields_are_valid)
            onDone?.invoke()
        }
    }

    /**
     * Puts either "source" (new token) or "card" (saved card id) into the request JSON, adds the
     * currency when there is no "items" key, shows progress and calls requestPayment.
     */
    override fun processPayment(
        stripeToken: String?,
        cardWithCvcTokenId: String?,
        paymentTypeInfo: JSONObject,
        method: PaymentMethod,
        saveCard: Boolean,
        acceptSavedCard: Boolean
    ) {
        // When both are given, the token wins and the saved card id is ignored.
        val tokenOrSource = stripeToken ?: cardWithCvcTokenId
        val isToken = stripeToken != null
        val isSource = cardWithCvcTokenId != null

        // With neither value and acceptSavedCard false, no request is made. With acceptSavedCard
        // true, the request goes out with neither key.
        when {
            isToken -> paymentTypeInfo.put("source", stripeToken)
            isSource -> paymentTypeInfo.put("card", cardWithCvcTokenId)
            !acceptSavedCard -> return
        }

        if (!paymentTypeInfo.has("items"))
            // The currency property is lowercased, or "usd" is used when it is null.
            paymentTypeInfo.put("currency", currency?.toLowerCaseUS() ?: "usd")

        if (progressView?.visibility != View.VISIBLE)
            progressView?.setVisibilityWithTint(View.VISIBLE)

        requestPayment(paymentTypeInfo, method, processPaymentCallback(paymentTypeInfo, saveCard, method, tokenOrSource))
    }

    /**
     * Only the exact message below takes the retry path; every other message ends loading and
     * shows a dialog.
     */
    override fun showCommonError(message: String?, dismissOnError: Boolean) {
        val cardWidget = cardWidget
        // The fields are emptied and the card is submitted again. Empty text no longer equals the
        // prefill tags, so submitCard skips the saved-card path and tokenizes the form as entered.
        if (message == "Missing required param: source.") {
            if (cardWidget != null) {
                setLoading(false)

                cardWidget.findViewById<StripeEditText>(R.id.et_card_number).setText(null)
                cardWidget.findViewById<StripeEditText>(R.id.et_expiry).setText(null)
                cardWidget.findViewById<StripeEditText>(R.id.et_cvc).setText(null)
                submitCard(cardWidget, null)
            }
        } else {
            setLoading(false)
            toolbarActivity?.alertCompat(message.orEmpty()) {
                showCommonErrorCallback(dismissOnError)
            }?.showWithButtonDescriptions()
        }
    }

    /**
     * Ends loading, then offers a contact dialog whose action passes the payment JSON, token and
     * error to showPaymentErrorCallback.
     */
    override fun showError(stripeToken: String?, error: String, paymentTypeInfo: JSONObject?) {
        setLoading(false)
        toolbarActivity?.showSuggestContactDialog(
            "payment_issue",
            onContactClick = {
                showPaymentErrorCallback(paymentTypeInfo, stripeToken, error)
            }
        )
    }

    /**
     * Each key is read from string resources on every access. Which resource is used depends on
     * ServerConfig.isDev and isStaging, the same condition the gateway chooser applies to the
     * license key.
     */
    companion object StripeKeys {
        val printStripeKey: String get() = when {
            !ServerConfig.isDev && !ServerConfig.isStaging -> getTextResource(R.string.print_stripe_key_test)
            else -> getTextResource(R.string.print_stripe_key_live)
        }

        /** The app's own key: card payments made in the app (credit packs), the gateway chooser's "dorderio". */
        val publishableKey: String get() = when {
            // Chosen by the same isDev/isStaging condition as the other keys.
            !ServerConfig.isDev && !ServerConfig.isStaging -> getTextResource(R.string.stripe_key_test)
            else -> getTextResource(R.string.stripe_key_live)
        }

        /**
         * In fetchExistingCardDetails a publishable key equal to this one selects the "sing-sub"
         * gateway.
         */
        val upsellStripeKey: String get() = when {
            !ServerConfig.isDev && !ServerConfig.isStaging -> getTextResource(R.string.upsell_stripe_key_test)
            else -> getTextResource(R.string.upsell_stripe_key_live)
        }
    }
}
