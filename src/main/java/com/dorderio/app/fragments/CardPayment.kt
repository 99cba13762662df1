package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.Stripe
import com.dorderio.presentations.R
import com.stripe.android.view.CardMultilineWidget

/**
 * The card payment dialog (CARD_PAYMENT) for the product in its arguments ("argReason" and the
 * product argument, read by StripePayment).
 */
class CardPayment : StripePayment() {

    override val screenName = "Card Payment"

    /** The purchase flow reported with the checkout and its result: a card paid through Stripe. */
    override val flow: String get() = "card"

    /** The card products are priced in USD (null = USD, as Payment.currency reads). */
    override val currency: String? get() = null

    /** Passed on with the payment-success event: the product, as the other payment screens pass it. */
    override val source: String get() = product

    override val layoutRes: Int
        get() = R.layout.dialog_card_payment

    /** The card form; the dialog's content view exists from the time the alert is built. */
    override val cardWidget: CardMultilineWidget?
        get() = contentView?.findViewById(R.id.cardWidget)

    /** The dialog opening starts the card checkout, which is reported once here; it pays with the app's own key. */
    override fun configureDialog() {
        GooglePay.init(requireContext(), Stripe.publishableKey)
        logPaymentEvent()
    }

    /**
     * The payment's view hook: a dialog's card form and price are set up by StripePayment's
     * initContent once the dialog's views exist, so nothing is left to do here.
     */
    override fun onViewCreated(savedInstanceState: Bundle?) = Unit

    /** Prefills the form with the card the user already has on file, if any. */
    override fun onCardFieldsReady() {
        fetchExistingCardDetails()
    }
}
