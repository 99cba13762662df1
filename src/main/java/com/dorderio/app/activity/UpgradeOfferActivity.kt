/*
 * Shows a time-limited discounted subscription offer beside the full-price plan, counts it down,
 * and buys the chosen plan through store billing. onPreCreate settles the offer, the two product
 * lines and any store details passed in the intent. onCreateFromBundle then wires the views,
 * applies server wording and starts the countdown. setDetails picks store details for both lines,
 * and updatePrices turns them, or stored card prices, into labels and a discount percentage. The
 * shared state is the two product lines, the two SkuDetails and the reacted flag that stops the
 * countdown, and finish records each dismissal in the user preferences.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.TimeFormatter
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.BillingProvider
import com.dorderio.app.utilities.Iab
import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.isSigningIn
import com.dorderio.app.utilities.isTeamSharingEnabled
import com.dorderio.app.utilities.offerArgument
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.app.utilities.hasFreeTemplates
import com.dorderio.app.utilities.isBackgroundRemoverFree
import com.dorderio.app.utilities.isAutomationEnabledForAndroid
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.activity.trackUpgradeScreen as showUpgrade
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.skusFor as productIds
import com.dorderio.app.utilities.toSku as toProductId
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.formatPrice as toPriceString
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.currentLocale
import com.dorderio.core.base.format
import com.dorderio.core.base.quantityString
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.toHexColor
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.html
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.logException
import com.dorderio.core.util.percentSign
import com.dorderio.core.util.stringText
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.internals.AnkoInternals

/**
 * The activity is both the offer screen and its own billing client, spinner listener and countdown
 * owner. The subscription, billing and purchase fields below serve the SubscriptionIab and
 * BillingProvider contracts, and the screen-specific fields drive pricing and the timer.
 */
@StabilityInferred(parameters = 0)
class UpgradeOfferActivity : ToolbarActivity(), SubscriptionIab, BillingProvider, AdapterView.OnItemSelectedListener {
    companion object {
        /**
         * Spinner position used when the payment spinner is missing, so paymentMethod falls back
         * to the first PaymentMethod constant.
         */
        private const val NO_VALUE = 0
    }

    /**
     * Store details for the full-price plan, or null until the intent or setDetails provides them.
     * While null, updatePrices shows its hard-coded default amounts.
     */
    private var fullPriceDetails: SkuDetails? = null
    /**
     * Store details for the discounted plan. getSkuDetails and purchase choose between this and
     * fullPriceDetails, and a null value falls back to defaults or to the first discount product
     * id.
     */
    private var discountDetails: SkuDetails? = null
    /**
     * Set in onPreCreate and read by onCreate, onResume and onStart for eligibility checks, so
     * onPreCreate must run before those.
     */
    private lateinit var limitedOffer: LimitedOffer
    /**
     * True only after onPurchaseCompleted. finish uses it to decide whether to log a skip and
     * whether to send a signed-out user to the landing screen.
     */
    private var purchased = false
    /**
     * Once true, the countdown stops rescheduling itself. It is set on any restore from a bundle
     * and when the offer turns out ineligible, and it is saved under REACTED.
     */
    private var reacted = false
    /**
     * Main-looper handler that posts the countdown ticks. It is created in onPreCreate, so
     * onCreateFromBundle depends on that having run first.
     */
    private lateinit var mainThreadHandler: Handler
    var billingReady = false
    override var billingHelper: BillingHelper? = null
    override var responseCode = 0
    override var purchases: List<Purchase>? = null
    var currentSku: String? = null
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    var tag: Any? = null
    override var restoredPurchase: Purchase? = null
    override var conflictingPurchase: Purchase? = null
    override var errorDetails: Any? = null
    override var ownedSkus: List<String>? = null
    override var purchaseInProgress = false
    override var isProPlusFlow = false
    override val hasIncredibleValuePlan = false
    var upgradePurchase: Purchase? = null
    var accountHoldProductIds: List<String>? = null
    var hasProductDetails = false
        private set
    var skipped = false
        private set
    /**
     * Seconds left on the offer timer. Each tick removes one, it is saved as COUNTER, and a fresh
     * screen starts at 180 and reaches 0 after 180 ticks.
     */
    private var counterSeconds = 180
    /**
     * View lookups by id, filled lazily by findCachedView. Missing views are never stored, so they
     * are looked up again next time.
     */
    private val viewCache = mutableMapOf<Int, View>()

    val hasToolbar = true
    /**
     * Analytics placement label. onCreate appends the offer repeat count, and onCreateFromBundle
     * checks it for an "Automate" prefix when choosing feature text.
     */
    var placement = ""
    /**
     * Product line of the full-price plan. The default is replaced in onPreCreate by saved state,
     * the intent or the offer period, and setDetails replaces it again for retention offers.
     */
    private var fullPriceProductLine = "pro_plus_annual"
    /**
     * Product line of the discounted plan. It decides which store products discountSkus lists and
     * whether prices are treated as annual.
     */
    private var productLine = "pro_plus_annual_discount"
    /**
     * Single runnable instance, so the handler never holds more than one tick chain from this
     * screen.
     */
    private val countdown = CountdownRunnable()

    /** The offer was opened to change an existing plan (the "Change subscription" reason, as isRetentionOffer reads it). */
    private val isPlanChangeFlow: Boolean get() = titleInAnalytics.startsWith("Change subscription")

    /** A retention offer closes with a close button instead of "skip" (as UpgradeActivity's retention screens). GUESS. */
    private val showsCloseButton: Boolean get() = isRetention

    /**
     * Buys the store product loaded for [line] (the offer's discounted line, else the full-price one); without the
     * store's details, the discounted line's first product (as UpgradeActivity buys its plan's first product).
     */
    private fun purchase(line: String) {
        buy((if (line == productLine) discountDetails else fullPriceDetails)?.sku ?: discountSkus.first())
    }

    /** The products of the offer's discounted line, the preferred first. */
    private val discountSkus: List<String>
        get() = productIds(
            productLine,
            listOf(if (productLine.contains("annual")) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1")
        ).map { it.toProductId() }

    /**
     * Tick of the offer timer. Each run takes a second off, redraws the counter and posts itself
     * again one second later while time remains. When the count reaches zero and
     * handleBackOnScreen returns false, it tracks the lapse and, if the launch data's pricing has
     * lapse_offers true, clicks skip, which finishes the screen.
     */
    private inner class CountdownRunnable : Runnable {
        override fun run() {
            // The decrement comes before the redraw, so the first tick after a fresh start shows
            // 179 seconds.
            counterSeconds--

            tvCounter?.text = TimeFormatter.format(
                longArrayOf(TimeUnit.MINUTES.toMillis(1)),
                TimeUnit.SECONDS.toMillis(counterSeconds.toLong())
            )

            // A destroyed activity or a reaction ends the chain here, because nothing reposts the
            // runnable.
            if (!isDestroyed && !reacted) {
                if (counterSeconds > 0)
                    mainThreadHandler.postDelayed(this, 1000L)
                else if (!handleBackOnScreen()) {
                    Analytics.track("Timed upgrade offer lapsed", mapOf("reason" to placement))
                    Dorderio.launchData?.optJSONObject("pricing")?.let {
                        if (it.optBoolean("lapse_offers"))
                            bSkip!!.callOnClick()
                    }
                }
            }
        }
    }

    override val layoutRes
        get() = R.layout.activity_upgrade_offer

    val offersTrial: Boolean
        get() = false

    val showsAllPlans: Boolean
        get() = false

    val isGiftFlow: Boolean
        get() = false

    val hasSubscription: Boolean
        get() = hasActiveSubscription()

    override val purchaseExtras: Map<String, String>?
        get() = null

    fun onProductDetailsLoaded() {
        hasProductDetails = true
    }

    fun onSkipped() {
        skipped = true
    }

    fun onPurchaseCompleted() {
        purchased = true
    }

    fun onPurchaseStarted() {}

    fun onPurchaseFlowFinished() {}

    fun onRestoreStarted() {}

    fun onRestoreFinished() {}

    override fun onBillingUnavailable() {}

    /**
     * Always reports the up action as consumed after routing it to the same handling as back.
     */
    fun onUpPressed(): Boolean {
        handleBackPress()
        return true
    }

    /**
     * Loads pricing first if it is missing, then redraws the prices for the currently selected
     * payment method.
     */
    fun onPricingUpdated() {
        loadPricingIfMissing()
        updatePrices(paymentMethod)
    }

    /**
     * Matching is by substring only. Any id containing ".discount.", such as
     * "com.dorderio.pro.yearly.discount.2", maps to discountDetails, and every other id maps to
     * fullPriceDetails, whatever plan it names.
     */
    override fun getSkuDetails(product: String) = if (product.contains(".discount.")) discountDetails else fullPriceDetails

    /**
     * Delegates explicitly to the SubscriptionIab implementation of handlePurchase.
     */
    override fun handlePurchase(purchase: Purchase, details: SkuDetails?, confirmed: Boolean) {
        super<SubscriptionIab>.handlePurchase(purchase, details, confirmed)
    }

    /**
     * Resolves the offer, the product lines, the handler and any preloaded store details before
     * the views are set up.
     */
    override fun onPreCreate(savedInstanceState: Bundle?) {
        // Without an OFFER extra, or if it cannot be read, a default annual "upgrade" offer with
        // 0L is used.
        limitedOffer = intent.extras?.let { deserialize(it, "OFFER", object : TypeToken<LimitedOffer>() {}) }
            ?: LimitedOffer("upgrade", "annual", 0L)

        // On recreation, the saved counter, reaction flag and lines win over the intent. Only a
        // first creation records that the upgrade screen was seen and when.
        val (savedFullPriceProductLine, savedProductLine) = if (savedInstanceState != null) {
            counterSeconds = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
            savedInstanceState.getString("FULL_PRICE_PRODUCT_LINE") to savedInstanceState.getString("PRODUCT_LINE")
        } else {
            Prefs.putBoolean(userPrefs, "prefsKeySeenUpgradeScreen", true)
            Prefs.putLong(userPrefs, "prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())
            // An intent line overrides the default. Otherwise a period of exactly "monthly" picks
            // the monthly lines, and any other period picks the annual ones.
            val fullPriceLine = intent.getStringExtra("FULL_PRICE_PRODUCT_LINE")
                ?: if (limitedOffer.period == "monthly") "pro_plus_monthly" else "pro_plus_annual"
            val discountLine = intent.getStringExtra("PRODUCT_LINE")
                ?: if (limitedOffer.period == "monthly") "pro_plus_monthly_discount" else "pro_plus_annual_discount"
            fullPriceLine to discountLine
        }

        // A null saved or intent line keeps the field's default value.
        savedFullPriceProductLine?.let { fullPriceProductLine = it }
        savedProductLine?.let { productLine = it }
        mainThreadHandler = Handler(Looper.getMainLooper())

        // Both details extras must be present. SkuDetails parses each as store JSON, and
        // hasProductDetails is then set without waiting for setDetails.
        if (intent.hasExtra("FULL_PRICE_PRODUCT_DETAILS") && intent.hasExtra("PRODUCT_DETAILS")) {
            hasProductDetails = true
            fullPriceDetails = SkuDetails(intent.getStringExtra("FULL_PRICE_PRODUCT_DETAILS")!!)
            discountDetails = SkuDetails(intent.getStringExtra("PRODUCT_DETAILS")!!)
            accountHoldProductIds = intent.extras?.let {
                deserialize(it, "ACCOUNT_HOLD_PRODUCT_IDS", object : TypeToken<List<String>>() {})
            }
        }
    }

    /**
     * Called with the saved bundle. Any non-null bundle counts as a reaction, so a recreated
     * screen shows the restored counter but never restarts the countdown.
     */
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null)
            reacted = true

        checkPendingPurchases(null)
        upgrade.dropDown.paymentMethod.set(sPaymentMethod)
        upgrade.button.buy.set(bUpgrade)

        // Retention offers hide the skip button and use the close button instead, which only
        // finishes the screen. The cancel text is hidden too.
        if (showsCloseButton) {
            bSkip!!.visibility = View.GONE
            upgrade.button.skip.set(bClose)
            bClose!!.setOnClickListener { finish() }
            bClose!!.visibility = View.VISIBLE
            findViewById<View>(R.id.tvCancel).visibility = View.GONE
        } else
            upgrade.button.skip.set(bSkip)

        // Pads the content by every system inset so it stays clear of the bars.
        llContent!!.setOnApplyWindowInsets {
            setPadding(it.systemWindowInsetLeft, it.systemWindowInsetTop, it.systemWindowInsetRight, it.systemWindowInsetBottom)
        }
        // Negative side margins stretch the upgrade block to the screen edges under the insets,
        // and matching side padding keeps its contents inside the safe area.
        llUpgrade!!.setOnApplyWindowInsets {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = -it.systemWindowInsetLeft
            params.rightMargin = -it.systemWindowInsetRight
            setPadding(it.systemWindowInsetLeft, paddingTop, it.systemWindowInsetRight, paddingBottom)
        }

        // Draws the counter once before the first tick, so a restored screen shows its saved
        // remaining time.
        tvCounter!!.text = TimeFormatter.format(
            longArrayOf(TimeUnit.MINUTES.toMillis(1)),
            TimeUnit.SECONDS.toMillis(counterSeconds.toLong())
        )

        // The first matching condition picks the templates feature text. If none matches, the
        // layout's own text stays.
        if (isAutomationEnabledForAndroid && (hasFreeTemplates() || placement.startsWith("Automate", true)))
            tvTemplatesFeature!!.text = stringOf(R.string.autocreate_designs_with_automation)
        else if (hasFreeTemplates() && hasAnyMicroAppAvailable())
            tvTemplatesFeature!!.text = stringOf(R.string.easy_to_use_social_media_scheduler)
        else if (!isTeamSharingEnabled())
            tvTemplatesFeature!!.text = fromHtml(stringOf(R.string.get_access_to_1000s_of_premium_templates), null, 3)

        // At most one feature row is hidden: the background remover row when that tool is free,
        // otherwise the PDF row on screens at or below that density.
        if (isBackgroundRemoverFree())
            llBackgroundRemoverFeature!!.visibility = View.GONE
        else if (resources.displayMetrics.densityDpi <= 480)
            llPdfFeature!!.visibility = View.GONE

        // The spinner stays hidden but still supplies paymentMethod, and a selection change
        // redraws the prices through onItemSelected.
        sPaymentMethod!!.adapter = Iab.PaymentMethodAdapter(this)
        sPaymentMethod!!.onItemSelectedListener = this
        sPaymentMethod!!.visibility = View.GONE
        // Buy always targets the discounted line, and purchase falls back to the first discount
        // product id while discountDetails is null.
        bUpgrade!!.setOnClickListener { purchase(productLine) }
        bSkip!!.setOnClickListener { finish() }

        // The original margins are captured once, before the listener, so each insets dispatch
        // adds to them instead of stacking on earlier results.
        val initialTopMarginSkip = (bSkip?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val initialLeftMarginSkip = (bSkip?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val initialRightMarginSkip = (bSkip?.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        bSkip!!.setOnApplyWindowInsets { insets ->
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = insets.systemWindowInsetTop + initialTopMarginSkip
                it.leftMargin = insets.systemWindowInsetLeft + initialLeftMarginSkip
                it.rightMargin = insets.systemWindowInsetRight + initialRightMarginSkip
                requestLayout()
            }
        }

        // Optional server wording. cta, title and badge name string resources. A title or badge
        // whose name has an "s" token is formatted with offerArgument and drops all caps, and a
        // formatted badge is also re-anchored to the headline's start. Any failure is logged and
        // the layout text kept, except a CancellationException, which is rethrown.
        Dorderio.launchData?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let { wording ->
            try {
                jsonString("cta", null, wording)?.let {
                    bUpgrade!!.setText(resourceId(it, "string"))
                }

                jsonString("title", null, wording)?.let { title ->
                    // Titles with an "s" placeholder get formatted and keep their case
                    if (!title.contains("_s_") && !title.startsWith("s_") && !title.endsWith("_s"))
                        tvOfferHeadline!!.setText(resourceId(title, "string"))
                    else {
                        tvOfferHeadline!!.setAllCaps(false)
                        tvOfferHeadline!!.text = resourceId(title, "string").format(offerArgument())
                    }
                }

                jsonString("badge", null, wording)?.let { badge ->
                    if (!badge.contains("_s_") && !badge.startsWith("s_") && !badge.endsWith("_s"))
                        tvOfferBadge!!.setText(resourceId(badge, "string"))
                    else {
                        (tvOfferBadge!!.layoutParams as? RelativeLayout.LayoutParams)?.let {
                            it.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                            it.addRule(RelativeLayout.ALIGN_START, R.id.tvOfferHeadline)
                        }
                        tvOfferBadge!!.setAllCaps(false)
                        tvOfferBadge!!.text = resourceId(badge, "string").format(offerArgument())
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t
                logException(6, t)
            }
        }

        // The first render uses intent details if present, otherwise the default amounts, until
        // setDetails or a spinner change redraws.
        updatePrices(paymentMethod)

        // Only a fresh, unreacted screen starts the timer, with the first tick one second from
        // now.
        if (!reacted)
            mainThreadHandler.postDelayed(countdown, 1000L)
    }

    /**
     * Receives the store's product details and keeps one for each plan. For retention offers, the
     * user's current non-discount subscription becomes the only full-price candidate and also
     * resets fullPriceProductLine to its period.
     */
    fun setDetails(details: List<SkuDetails>) {
        val isRetention = isRetention
        var currentSubscriptionSku: String? = null

        if (isRetention) {
            // Purchases with any ".discount." product are skipped. A yearly one is preferred, then
            // a monthly one, then any remaining purchase.
            val regularPurchases = purchases?.filter { purchase -> purchase.skus.none { sku -> sku.contains(".discount.") } }
            val purchase = regularPurchases?.firstOrNull { purchase -> purchase.skus.any { sku -> sku.contains(".yearly.") } }
                ?: regularPurchases?.firstOrNull { purchase -> purchase.skus.any { sku -> sku.contains(".monthly.") } }
                ?: regularPurchases?.firstOrNull()
            currentSubscriptionSku = purchase?.skus?.firstOrNull()
            currentSubscriptionSku?.let {
                // The current product's period sets the line. For example, an id containing
                // ".weekly." gives "pro_plus_weekly", and an id with neither ".weekly." nor
                // ".monthly." gives the annual line.
                fullPriceProductLine = if (it.contains(".weekly."))
                    "pro_plus_weekly"
                else if (it.contains(".monthly."))
                    "pro_plus_monthly"
                else
                    "pro_plus_annual"
            }
        }

        // Outside retention, the candidates come from the line's product list with a default id
        // for the line's period.
        val fullPriceSkus = if (currentSubscriptionSku != null)
            listOf(currentSubscriptionSku)
        else
            productIds(
                fullPriceProductLine,
                listOf(
                    when {
                        fullPriceProductLine.contains("annual") -> "com.dorderio.pro.yearly.2"
                        fullPriceProductLine.contains("monthly") -> "com.dorderio.pro.monthly.2"
                        else -> ".weekly."
                    }
                )
            ).map { it.toProductId() }

        // Sorting by candidate index makes the earliest-listed id win when the store returns
        // several. The field becomes null if none match.
        fullPriceDetails = details.asSequence()
            .filter { fullPriceSkus.contains(it.sku) }
            .sortedBy { fullPriceSkus.indexOf(it.sku) }
            .firstOrNull()
        discountDetails = details.asSequence()
            .filter { discountSkus.contains(it.sku) }
            .sortedBy { discountSkus.indexOf(it.sku) }
            .firstOrNull()

        // Card prices come from preferences, so new store details only need a redraw when Google
        // billing is selected.
        if (paymentMethod == PaymentMethod.GOOGLE)
            updatePrices(paymentMethod)
    }

    @SuppressLint("SetTextI18n")
    private fun updatePrices(method: PaymentMethod) {
        // Initial periods come from the line names. For Google methods, the store product ids then
        // override them.
        var annual = fullPriceProductLine.contains("annual")
        var monthly = fullPriceProductLine.contains("monthly")
        val discountAnnual = productLine.contains("annual")

        val monthlyDiscount: Double
        var monthlyPrice: Double
        val weeklyDiscountPriceFormatted: String
        val monthlyDiscountPriceFormatted: String
        val discountYearly: Boolean

        when (method) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                // Default amounts are used only while the matching store details are null.
                val defaultFullPrice = when {
                    annual -> 89.95
                    monthly -> 12.95
                    else -> 4.95
                }
                val defaultDiscountPrice = if (discountAnnual) 44.95 else 6.45
                // The introductory price is used only when both its amount and its cycle count are
                // positive. Amounts are micros, so 44950000 becomes 44.95.
                val introductoryCycles = discountDetails?.introductoryPriceCycles ?: 0

                monthlyPrice = fullPriceDetails?.let { it.priceAmountMicros / 1000000.0 } ?: defaultFullPrice
                monthlyDiscount = discountDetails?.let {
                    (if (it.introductoryPriceAmountMicros > 0L && introductoryCycles > 0) it.introductoryPriceAmountMicros else it.priceAmountMicros) / 1000000.0
                } ?: defaultDiscountPrice

                weeklyDiscountPriceFormatted = fullPriceDetails?.price ?: defaultFullPrice.toPriceString()
                monthlyDiscountPriceFormatted = discountDetails?.let {
                    if (it.introductoryPriceAmountMicros > 0L && introductoryCycles > 0)
                        it.introductoryPrice
                    else
                        it.price
                } ?: defaultDiscountPrice.toPriceString()

                // A loaded full-price product overrides the period: ".yearly." makes it annual,
                // and monthly can only be true when it is not annual.
                annual = fullPriceDetails?.sku?.contains(".yearly.") ?: annual
                monthly = if (!annual) fullPriceDetails?.sku?.contains(".monthly.") ?: monthly else false
                discountYearly = discountDetails?.sku?.contains(".yearly.") ?: discountAnnual
            }
            // Card prices are read from the default preferences with the same default amounts, and
            // the discount period follows the line name only.
            PaymentMethod.CARD -> {
                monthlyPrice = Prefs.getDouble(
                    Prefs.preferences(null),
                    if (annual)
                        "annualSubscriptionPrice"
                    else if (monthly)
                        "monthlySubscriptionPrice"
                    else
                        "weeklySubscriptionPrice",
                    when {
                        annual -> 89.95
                        monthly -> 12.95
                        else -> 4.95
                    }
                )
                monthlyDiscount = Prefs.getDouble(
                    Prefs.preferences(null),
                    if (discountAnnual)
                        "annualDiscountSubscriptionPrice"
                    else
                        "monthlyDiscountSubscriptionPrice",
                    if (discountAnnual)
                        44.95
                    else
                        6.45
                )
                weeklyDiscountPriceFormatted = monthlyPrice.toPriceString()
                monthlyDiscountPriceFormatted = monthlyDiscount.toPriceString()
                discountYearly = discountAnnual
            }
        }

        // Each branch sets the period labels and scales the full amount to the discount's period.
        // Annual full against a non-yearly discount divides by 12, so 89.95 becomes about 7.50 to
        // compare with 6.45.
        if (annual && !discountYearly) {
            tvPriceFull!!.text = R.string.s_per_year.format(weeklyDiscountPriceFormatted)
            tvPriceDiscounted!!.text = R.string.only_s_per_month.format(monthlyDiscountPriceFormatted).html
            monthlyPrice /= 12
        } else if (annual || monthly || discountYearly) {
            // Weekly full price against a yearly discount: 4.95 × 52 = 257.40, compared with 44.95
            // a year.
            if (!annual && !monthly) {
                tvPriceFull!!.text = R.string.s_per_week.format(weeklyDiscountPriceFormatted)
                tvPriceDiscounted!!.text = R.string.only_s_per_year.format(monthlyDiscountPriceFormatted).html
                monthlyPrice *= 52
            } else if (monthly && discountYearly) {
                tvPriceFull!!.text = R.string.s_per_month.format(
                    if (!isRetention)
                        localizePrice(weeklyDiscountPriceFormatted, 12 * monthlyPrice)
                    else
                        weeklyDiscountPriceFormatted
                )
                tvPriceDiscounted!!.text = R.string.only_s_per_year.format(monthlyDiscountPriceFormatted).html
                monthlyPrice *= 12
            } else {
                // When both plans share a period, no scaling is needed.
                tvPriceFull!!.text = (if (annual) R.string.s_per_year else R.string.s_per_month).format(weeklyDiscountPriceFormatted)
                tvPriceDiscounted!!.text = (if (discountYearly) R.string.only_s_per_year else R.string.only_s_per_month).format(monthlyDiscountPriceFormatted).html
            }
        } else {
            // Weekly full price against a monthly discount: 4.95 × 52 / 12 = 21.45 a month.
            tvPriceFull!!.text = R.string.s_per_week.format(weeklyDiscountPriceFormatted)
            tvPriceDiscounted!!.text = R.string.only_s_per_month.format(monthlyDiscountPriceFormatted).html
            monthlyPrice *= 52
            monthlyPrice /= 12
        }

        // Retention always shows the full-price row. Otherwise a yearly discount gets a grey
        // per-week equivalent appended, for example 44.95 / 52 ≈ 0.86.
        if (isRetention) {
            (tvPriceFull!!.parent as View).visibility = View.VISIBLE
        } else if (discountYearly) {
            val weeklyDiscountedPrice = localizePrice(monthlyDiscountPriceFormatted, monthlyDiscount / 52)
            tvPriceDiscounted!!.text = fromHtml(
                """${tvPriceDiscounted!!.stringText}<font color='${colorOf(R.color.gray6, this).toHexColor()}'>${R.string.s1_s2_in_brackets.format("", R.string.s_per_week.format(weeklyDiscountedPrice))}</font>""",
                null,
                3
            )
        }

        // The percentage is compared against the scaled full amount. Above 1 the headline shows
        // it, at most 1 a generic save title is shown instead, and below 0 the save text and arrow
        // are also hidden.
        val percentageOff = Iab.discountPercent(monthlyDiscount, monthlyPrice)

        if (percentageOff > 1) {
            tvUpgradeTitle?.text = R.string.get_pro_plus_at_d_percent_off.format(percentageOff)
            // The underline is kept only when the rendered title contains " Off" at the end, a '%'
            // or the locale's percent sign.
            tvUpgradeTitle?.stringText?.let {
                if (!it.endsWith(" Off") && '%' !in it && !it.contains(percentSign(currentLocale()))) {
                    ivUnderline?.visibility = View.GONE
                }
            }

            tvSave?.text =
                R.string.save_d.format(percentageOff).removePrefix("!").removeSuffix("!").removeSuffix("\uff01")
        } else {
            tvUpgradeTitle?.setText(if (discountAnnual) R.string.save_big_with_yearly else R.string.save_with_monthly_plan)
            ivUnderline?.visibility = View.GONE

            if (percentageOff < 0) {
                tvSave?.visibility = View.GONE
                ivArrow?.visibility = View.GONE
            } else {
                // The two-line, bottom-centred save layout applies only outside a plan change and
                // for users who are not premium.
                if (!isPlanChangeFlow && !isPremium) {
                    tvSave?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    tvSave?.setLines(2)
                    tvSave?.maxLines = 2
                }

                tvSave?.setText(R.string.change_plan_keep_same_price)
            }
        }

        // With team sharing and an annual discount, the per-person price divides by the invitees
        // plus the buyer. With 5 invitees, 44.95 / 6 ≈ 7.49.
        if (discountAnnual && isTeamSharingEnabled()) {
            val inviteeCount = AppConfig.maxInvitedFriends
            val tvInvite = findViewById<View?>(R.id.tvInvite) as? TextView

            tvInvite?.text =
                quantityString(R.plurals.p_share_your_pro_plus_benefits_with_d_friends, inviteeCount) + "\n" +
                R.string.only_s_per_year_per_person.format(localizePrice(monthlyDiscountPriceFormatted, monthlyDiscount / (inviteeCount + 1)))
        }
    }

    /**
     * Each view getter goes through findCachedView and yields null when the layout has no such id,
     * which the callers' !! turns into a crash.
     */
    private val tvCounter
        get() = findCachedView(ViewIds.tvCounter) as TextView?
    private val tvUpgradeTitle
        get() = findCachedView(ViewIds.tvUpgradeTitle) as TextView?
    private val tvSave
        get() = findCachedView(ViewIds.tvSave) as TextView?
    private val bSkip
        get() = findCachedView(ViewIds.bSkip) as FrameLayout?
    private val ivUnderline
            get() = findCachedView(ViewIds.ivUnderline) as ImageView?
    private val ivArrow
        get() = findCachedView(ViewIds.ivArrow) as ImageView?
    private val tvPriceFull
        get() = findCachedView(ViewIds.tvPriceFull) as TextView?
    private val tvPriceDiscounted
        get() = findCachedView(ViewIds.tvPriceDiscounted) as TextView?
    private val sPaymentMethod
        get() = findCachedView(ViewIds.sPaymentMethod) as Spinner?
    private val bUpgrade
        get() = findCachedView(ViewIds.bUpgrade) as Button?
    private val bClose
        get() = findCachedView(ViewIds.bClose) as Button?
    private val llContent
        get() = findCachedView(ViewIds.llContent) as LinearLayout?
    private val llUpgrade
        get() = findCachedView(ViewIds.llUpgrade) as LinearLayout?
    private val llBackgroundRemoverFeature
        get() = findCachedView(ViewIds.llBackgroundRemoverFeature) as LinearLayout?
    private val llPdfFeature
        get() = findCachedView(ViewIds.llPdfFeature) as LinearLayout?
    private val tvTemplatesFeature
        get() = findCachedView(ViewIds.tvTemplatesFeature) as TextView?
    private val tvOfferHeadline
        get() = findCachedView(ViewIds.tvOfferHeadline) as TextView?
    private val tvOfferBadge
        get() = findCachedView(ViewIds.tvOfferBadge) as TextView?

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position is used directly as a PaymentMethod ordinal, so the adapter must list
        // methods in enum order.
        updatePrices(PaymentMethod.values()[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

    /**
     * Every finish, purchased or not, marks the offer as skipped, stamps the time and increments
     * the repeat count. An unpurchased exit also logs a skip, and a user who is neither signed in
     * nor signing in is sent to the landing screen before finishing.
     */
    override fun finish() {
        Prefs.edit(userPrefs)
            .putBoolean("prefsKeySkippedUpgradeOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt(
                "prefsKeyLimitedOfferRepeat",
                userPrefs.getInt("prefsKeyLimitedOfferRepeat", 0) + 1
            )
            .apply()

        if (!purchased) {
            Analytics.logEvent("Skipped offer", true, true)

            if (isSignedIn() || isSigningIn())
                super.finish()
            else
                startScreen(AnkoInternals.createIntent(this, LandingActivity::class.java, arrayOf<Pair<String, Any?>>())) { super.finish() }
        } else
            super.finish()
    }

    /**
     * purchased is reset and billing state restored before super.onCreate, so the base setup sees
     * both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        purchased = false
        restoreState(savedInstanceState)
        super.onCreate(savedInstanceState)

        // Non-retention placements get the repeat count appended, so placement P with repeat 2
        // becomes "P 2". A repeat of 0 adds nothing.
        if (!isRetention) {
            // Append the repeat count of the offer to the placement
            val repeat = userPrefs.getInt("prefsKeyLimitedOfferRepeat", 0)
            if (repeat > 0)
                placement += " $repeat"
        }

        // Screen analytics fire only on a fresh creation, not on recreation.
        if (savedInstanceState == null) {
            showUpgrade("upgrade")
            Analytics.logShowOffer("upgrade", placement)
        }

        // Eligibility is checked only on a fresh, non-redirect creation. An ineligible offer
        // finishes the screen, and setting reacted stops any tick already scheduled from posting
        // again.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null) {
            if (!limitedOffer.isOfferEligible("upgrade", null)) {
                finish()
                reacted = true
            } else
                Prefs.putBoolean(userPrefs, "prefsKeyOfferingDiscount", true)
        } else
            Prefs.putBoolean(userPrefs, "prefsKeyOfferingDiscount", true)

        // Records in the default preferences that a guest has seen the upgrade screen.
        if (!isSignedIn())
            Prefs.putBoolean(Prefs.preferences(null), "prefsKeyShowedUpgradeToGuest", true)
    }

    override fun onDestroy() {
        // Closes the billing connection if one was created.
        billingHelper?.endConnection()
        super.onDestroy()
    }

    override fun onPause() {
        // The offering-discount flag is true only while the screen is in the foreground. onStart
        // and onResume set it again under the same eligibility rule.
        Prefs.putBoolean(userPrefs, "prefsKeyOfferingDiscount", false)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isOfferEligible("upgrade", null))
            Prefs.putBoolean(userPrefs, "prefsKeyOfferingDiscount", true)
    }

    override fun onStart() {
        super.onStart()
        // Pending purchases are checked on every start, not only on creation.
        checkPendingPurchases(null)

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isOfferEligible("upgrade", null))
            Prefs.putBoolean(userPrefs, "prefsKeyOfferingDiscount", true)
    }

    /**
     * Stores exactly the keys onPreCreate reads back, so a recreated screen keeps its timer,
     * reaction state and both lines.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)

        outState.putInt("COUNTER", counterSeconds)
        outState.putBoolean("REACTED", reacted)
        outState.putString("FULL_PRICE_PRODUCT_LINE", fullPriceProductLine)
        outState.putString("PRODUCT_LINE", productLine)
    }

    // Nothing of the billing state goes into the bundle: as the other upgrade screens, this one
    // keeps its own keys in onSaveInstanceState and the order ids in the user preferences.
    override fun saveState(outState: Bundle?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed to setResultAndRestart with its request code.
        setResultAndRestart(requestCode)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) = super<SubscriptionIab>.onPurchasesUpdated(result, purchases)

    override fun onEventMainThread(event: Event) {
        // Bus events are routed to handleEvent.
        handleEvent(event)
    }

    /**
     * getOrPut is inline, so the return inside the lambda exits findCachedView before anything is
     * stored. A missing view therefore returns null and is looked up again next time.
     */
    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById<View?>(id) ?: return null }

    /**
     * The spinner's selected position indexes PaymentMethod. Without the spinner, NO_VALUE selects
     * the first constant.
     */
    override val paymentMethod
        get() = PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: NO_VALUE]
}
