/*
 * Shows a timed credit-pack offer that sets a full-price pack against a discounted one, counts
 * down from two minutes and lets the user buy or skip. onCreate restores the counter and reacted
 * flag, records that the screen was seen, and closes at once when the offer is not eligible;
 * onCreateFromBundle wires the views and starts the countdown. Billing callbacks fill primarySku
 * and secondarySku, and setPaymentMethod turns them into price texts for the chosen payment
 * method. Every finish, whether from buying, skipping or ineligibility, bumps the repeat counter
 * in userPreferences, and the lifecycle methods toggle the offering-discount flag.
 */
package com.dorderio.app.activity

import com.dorderio.app.activity.trackUpgradeScreen as logShowOffer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.formatDuration
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.BillingProvider
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.applyBottomInsets
import com.dorderio.core.base.applyTopInsets
import com.dorderio.core.base.editor
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.quantityString
import com.dorderio.core.base.readInt
import com.dorderio.core.base.resString
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.setBoolean
import com.dorderio.core.util.extractInt
import com.dorderio.core.util.getObject
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toHtml
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_credit_offer.*

class CreditOfferActivity : ToolbarActivity(), CreditsIab, BillingProvider, AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = super<CreditsIab>.onItemSelected(parent, view, position, id)
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    fun resolveString(id: String?): String = throw NullPointerException()
    override val purchaseExtras: Map<String, String>? = null
    override fun onEventMainThread(event: Event) = super<CreditsIab>.onEventMainThread(event)
    // Indexes PaymentMethod.values() by the spinner position, so the adapter's items must follow
    // the enum order; while the spinner is null it falls back to the first constant.
    override val paymentMethod: PaymentMethod get() =
        PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: 0]

    var selectedProduct: String? = null
    override var billingHelper: BillingHelper? = null
    override var purchases: List<Purchase>? = null

    // Analytics label; onCreate appends the repeat count, so a stored repeat value of 2 turns the
    // empty string into " 2".
    var source: String = ""

    val isBackEnabled: Boolean
        get() {
        super.isBackAllowed()
        return true
    }

    // Order matters: the first id is the full-price pack and the second the discounted one;
    // getSkuDetails maps the first to primarySku and anything else to secondarySku.
    override val productIds: List<String> = listOf("credits.3.full.1", "credits.3.discount.1")
    override fun getSkuDetails(productId: String): SkuDetails? =
        if (productId == getSkus().first() || productId == productIds.first()) primarySku else secondarySku

    fun onBillingReady() {}

    override fun onPurchaseCompleted(productId: String?) {
        done()
        finish()
    }

    override fun onSkuDetailsLoaded(sl: List<SkuDetails>) {
        // Matched by sku against getSkus(); an id missing from the loaded list leaves the field
        // null, which setPaymentMethod then passes on to getPrice and getPriceText.
        primarySku = sl.firstOrNull { it.sku == getSkus().first() }
        secondarySku = sl.firstOrNull { it.sku == getSkus().last() }

        val paymentMethod = this.paymentMethod
        // Only Google billing triggers a refresh here; for other methods the texts set by
        // refreshPrices in onCreateFromBundle stay as they are.
        if (paymentMethod == PaymentMethod.GOOGLE)
            setPaymentMethod(paymentMethod)
    }

    override fun onPurchaseCancelled() {}
    fun onBillingError() {}
    fun onSkuUnavailable() {}
    fun refreshPrices() {
        setPaymentMethod(paymentMethod)
    }

    private var primarySku: SkuDetails? = null
    private var secondarySku: SkuDetails? = null

    private lateinit var limitedOffer: LimitedOffer

    // Remaining offer time in seconds, starting at two minutes; it survives recreation through
    // COUNTER in the saved state.
    private var secondsLeft = 2 * 60
    // Set once the user buys or skips, or when the screen closes as ineligible; it stops
    // countdownTask from rescheduling itself.
    private var reacted = false

    private lateinit var mainThreadHandler: Handler

    private val countdownTask: Runnable = object : Runnable {
        override fun run() {
            // Runs once a second on the main looper: starting from 120, the 120th tick brings
            // secondsLeft to 0, and the label is rebuilt from the remaining milliseconds on every
            // tick.
            secondsLeft--
            tvCounter?.text =
                    formatDuration(longArrayOf(TimeUnit.MINUTES.toMillis(1L)), TimeUnit.SECONDS.toMillis(secondsLeft.toLong()))

            if (!isDestroyed && !reacted)
                if (secondsLeft > 0) {
                    mainThreadHandler.postDelayed(this, 1000L)
                } else if (!handleBackOnScreen()) {
                    Analytics.logEventWithData("Timed credit offer lapsed", mapOf("reason" to source))
                    // Skip the offer automatically once it lapses, if the server config asks for it
                    if (Dorderio.launchData?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true)
                        bSkip.callOnClick()
                }
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val offer = intent.extras?.getObject("OFFER", object : TypeToken<LimitedOffer>() {})

        // Without an OFFER extra, a default credits offer is used, so limitedOffer is always set
        // before the eligibility checks in onCreate, onStart and onResume.
        limitedOffer = offer ?: LimitedOffer("credits", "", 0L)

        if (savedInstanceState != null) {
            secondsLeft = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
        } else {
            // Runs only on a fresh start, so recreation does not rewrite the flag.
            userPreferences.setBoolean("prefsKeySeenCreditPacksScreen", true)
        }

        // The lateinit handler is set before super.onCreate, because countdownTask and both button
        // listeners use it.
        mainThreadHandler = Handler(Looper.getMainLooper())

        super.onCreate(savedInstanceState)
        restoreState(savedInstanceState)

        val offerNumberOverride = userPreferences.getInt("prefsKeyLimitedOfferRepeat", 0)
        if (offerNumberOverride > 0)
            source += " $offerNumberOverride"

        if (savedInstanceState == null) {
            logShowOffer("credit packs")
            Analytics.logShowOffer("credits", source)
        }

        // Only on a fresh start not reached through a redirect does an ineligible offer close at
        // once; finish still records a skip and bumps the repeat counter, and reacted stops a
        // countdown that is already posted.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.isOfferEligible("credits", null)) {
            finish()
            reacted = true
            return
        }

        userPreferences.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onDestroy() {
        // Ends the billing connection before the activity is torn down.
        billingHelper?.endConnection()
        super.onDestroy()
    }

    companion object {}

    override val layoutRes = R.layout.activity_credit_offer

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        bottomBanner?.visibility = View.GONE

        creditPacks.dropDown.paymentMethod.set(sPaymentMethod)
        creditPacks.button.buy.set(bBuyCredit)

        appBarLayout?.applyTopInsets(true)
        llBottomHalf.applyBottomInsets(true)

        // Shows the current or restored time right away, before the first tick a second later.
        tvCounter.text =
            formatDuration(longArrayOf(TimeUnit.MINUTES.toMillis(1L)), TimeUnit.SECONDS.toMillis(secondsLeft.toLong()))
        sPaymentMethod.run {
            adapter = Iab.PaymentMethodAdapter(this@CreditOfferActivity)
            onItemSelectedListener = this@CreditOfferActivity
        }

        bBuyCredit.setOnClickListener {
            reacted = true
            mainThreadHandler.removeCallbacks(countdownTask)
            // Cancels the countdown first, so the offer cannot lapse or auto-skip while the
            // purchase flow is open.
            pay(getSkus().first())
        }

        bSkip.setOnClickListener {
            reacted = true
            mainThreadHandler.removeCallbacks(countdownTask)
            finish()
        }

        // Optional server wording: each value is a string resource name that resourceId turns into
        // an id for the button or headline.
        Dorderio.launchData?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let { offerWording ->
            try {
                optStringNull("cta_credits", null, offerWording)?.let {
                    bBuyCredit.setText(resourceId(it, "string"))
                }
                optStringNull("title_credits", null, offerWording)?.let {
                    tvOfferHeadline.setText(resourceId(it, "string"))
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so it still propagates; any other failure, such as an
                // unknown resource name, is logged at level 6 and the default texts stay.
                if (e is CancellationException)
                    throw e
                logException(6, e)
            }
        }

        refreshPrices()
        // A restored reacted flag keeps the countdown from restarting after recreation.
        if (!reacted) mainThreadHandler.postDelayed(countdownTask, 1000L)
    }

    override fun setPaymentMethod(method: PaymentMethod) {
        val price = getSkus().first().getPrice(primarySku, method)
        val discountedPrice = getSkus().last().getPrice(secondarySku, method)

        val priceText = getSkus().first().getPriceText(primarySku, method)
        val discountedPriceText = getSkus().last().getPriceText(secondarySku, method)

        val largeCreditsPack =
            if (method == PaymentMethod.GOOGLE)
                secondarySku?.description?.extractInt()
            else null

        // The credit count comes from the number in the discounted SKU description only under
        // Google billing; otherwise, or when that gives null, it is read from prefs, with 30 as
        // the default.
        val credits = largeCreditsPack ?: prefs(null).getInt("largeCreditPackAmount", 30)

        tvDescription.text = resString(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).toHtml()
        tvPriceFull.text = priceText
        tvPriceDiscounted.text =
            quantityString(R.plurals.p_s2_for_d1_credits, credits, discountedPriceText)
        // The saving is worked out from the discounted price against the full price of the first
        // SKU.
        tvSave.text = formattedString(R.string.save_d, Iab.savingsPercent(discountedPrice, price))
    }

    override fun finish() {
        // Every close, including a purchase or an ineligible offer, is recorded as a skip with a
        // timestamp and raises the repeat counter that onCreate appends to source.
        userPreferences.editor()
            .putBoolean("prefsKeySkippedCreditsOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", userPreferences.readInt("prefsKeyLimitedOfferRepeat") + 1)
            .apply()
        super.finish()
    }

    override fun onPause() {
        // The flag is cleared while the screen is not in front; onStart and onResume set it again
        // under the same redirect-or-eligible test used in onCreate.
        userPreferences.setBoolean("prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()
        // Checks pending purchases on every start, so purchases finished while the screen was in
        // the background are picked up.
        checkPendingPurchases(null)
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isOfferEligible("credits", null))
            userPreferences.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onResume() {
        super<ToolbarActivity>.onResume()
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isOfferEligible("credits", null))
            userPreferences.setBoolean("prefsKeyOfferingDiscount", true)
    }

    // saveState stores the billing state; COUNTER and REACTED are read back in onCreate.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
        outState.putInt("COUNTER", secondsLeft)
        outState.putBoolean("REACTED", reacted)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) = super<CreditsIab>.onPurchasesUpdated(billingResult, purchases)
}
