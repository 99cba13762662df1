/*
 * Shows a timed, scrollable upgrade offer that sets a discounted plan against a full-price plan
 * and buys the discounted one. saveState must run first: it picks the offer, the product lines and
 * any product details passed in. onCreateFromBundle then builds the views, applies server wording
 * from launch data and starts a per-second countdown. setDetails later picks the matching store
 * details and reprices. updatePricing turns store details, stored card prices or built-in amounts
 * into the two price labels, scaling the full price to the discount's billing period to size the
 * saving. Views are looked up through a per-activity cache, and the countdown stops once the user
 * reacts or the activity is destroyed.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.TimeFormatter
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.BillingProvider
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.formatPrice
import com.dorderio.app.utilities.getUserName
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.app.utilities.hasFreeTemplates
import com.dorderio.app.utilities.isAutomationEnabledForAndroid
import com.dorderio.app.utilities.isBackgroundRemoverFree
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.skusFor as skuVariants
import com.dorderio.app.utilities.toSku as localizeSku
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.setWindowInsetPaddingSimple
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getPercentChar
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import com.dorderio.core.util.pad

class ScrollableUpgradeOfferActivity : UpgradeActivity(), BillingProvider, AdapterView.OnItemSelectedListener {
    companion object {}

    /**
     * Caches each found view by id for the activity's life; an id that resolves to null is not
     * cached and is looked up again on every call.
     */
    override fun findViewCached(id: Int): View? = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Store details for each plan, set from intent JSON in saveState or by setDetails; while null,
     * updatePricing falls back to built-in amounts.
     */
    var fullPriceSkuDetails: SkuDetails? = null
    var discountSkuDetails: SkuDetails? = null

    /**
     * Assigned in saveState; onCreate, onStart and onResume read it, so it must be set before they
     * run.
     */
    private lateinit var limitedOffer: LimitedOffer
    /**
     * Once true, the countdown stops reposting itself; it is saved and restored across recreation.
     */
    private var reacted = false
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The line names decide billing periods: one containing "annual" means yearly, "monthly" means
     * monthly, and anything else weekly. saveState and setDetails may replace them.
     */
    private var fullPriceProductLine = "pro_plus_annual"
    private var discountProductLine = "pro_plus_annual_discount"

    /**
     * Seconds left on the offer, five minutes at the start; saved and restored so that recreation
     * resumes the countdown.
     */
    private var counter = 300
    // Counts the offer down once per second and may skip the offer once the time is up
    private val counterRunnable = object : Runnable {
        override fun run() {
            // Decremented before display, so the first tick, one second after the start, shows 299
            // seconds.
            counter--

            val timeString = TimeFormatter.formatTime(longArrayOf(TimeUnit.MINUTES.toMillis(1)), TimeUnit.SECONDS.toMillis(counter.toLong()))

            (findViewCached(ViewIds.tvCounter) as TextView?)?.text = timeString
            (findViewCached(ViewIds.tvFloatingCounter) as TextView?)?.text = timeString

            // A destroyed activity or a user who has reacted ends the loop without another post.
            if (!isDestroyed && !reacted) {
                if (counter > 0) {
                    // Reposts itself one second later until the counter reaches zero, giving about
                    // 300 ticks from a fresh start.
                    mainThreadHandler.postDelayed(this, 1_000)
                } else if (!isDialogShowing) {
                    // At zero with no dialog open, the lapse is logged; with a dialog open nothing
                    // is reposted, so no lapse is logged or acted on later.
                    Analytics.log("Timed scrollable upgrade offer lapsed", "reason" to source)

                    // The lapse skips the offer, through the skip button's click handler, only
                    // when launch data's pricing.lapse_offers is true.
                    if (Dorderio.launchData?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true)
                        skipButton?.callOnClick()
                }
            }
        }
    }

    override val hasIncredibleValuePlan = false
    override var isProPlusFlow = true
    override fun useImageSpans() = false

    /**
     * Reloads purchases, then reprices with the current payment method.
     */
    fun refreshSubscriptions() {
        refreshPurchases()
        updatePricing(paymentMethod)
    }

    /**
     * A finished tour counts as a reaction and halts the countdown at its next tick.
     */
    override fun onTourFinished() {
        reacted = true
    }

    override val layoutRes get() = R.layout.activity_scrollable_upgrade_offer

    /**
     * Runs the base back handling, then always reports the press as handled.
     */
    override fun handleBackPress(): Boolean {
        super.handleBackPress()
        return true
    }

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // Opening with an item name counts as already reacted, so no countdown is started below.
        if (itemName != null)
            reacted = true

        super.onCreateFromBundle(savedInstanceState)

        // Shows the starting time right away, since the first tick only comes after a second.
        val counterText = TimeFormatter.formatTime(longArrayOf(TimeUnit.MINUTES.toMillis(1)), TimeUnit.SECONDS.toMillis(counter.toLong()))
        (findViewCached(ViewIds.tvCounter) as TextView).text = counterText
        (findViewCached(ViewIds.tvFloatingCounter) as TextView).text = counterText

        (findViewCached(ViewIds.llTopHalf) as LinearLayout).setWindowInsetPaddingSimple(vertical = true)
        pad(dpToPx(16).toInt(), findViewCached(ViewIds.llOverview) as LinearLayout)
        (findViewCached(ViewIds.tvTemplatesFeature) as TextView).text =
            if (isAutomationEnabledForAndroid() && (hasFreeTemplates() || source.startsWith("Automate", true)))
                // The automation wording wins when automation is on and either free templates
                // exist or the source starts with "Automate" in any case. Otherwise the scheduler
                // wording needs free templates plus a micro app, and failing that the premium
                // templates text is shown.
                getTextResource(R.string.autocreate_designs_with_automation)
            else if (hasFreeTemplates() && hasAnyMicroAppAvailable())
                getTextResource(R.string.easy_to_use_social_media_scheduler)
            else
                fromHtml(getTextResource(R.string.get_access_to_1000s_of_premium_templates))
        // With a free background remover, that row is hidden; otherwise the PDF row is hidden on
        // screens at or below XXHIGH density, so at most one of the two rows is removed.
        if (isBackgroundRemoverFree())
            (findViewCached(ViewIds.llBackgroundRemoverFeature) as LinearLayout).visibility = View.GONE
        else if (resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
            (findViewCached(ViewIds.llPdfFeature) as LinearLayout).visibility = View.GONE

        // The payment choice is wired to onItemSelected, but the spinner itself is hidden.
        paymentSpinner?.adapter = Iab.PaymentMethodAdapter(this)
        paymentSpinner?.onItemSelectedListener = this
        paymentSpinner?.visibility = View.GONE

        (findViewCached(ViewIds.bUpgrade) as Button).setOnClickListener {
            onClickUpgrade()
        }

        // Keeps the floating counter's layout margins under the view's hash code, so each insets
        // pass adds insets to these original margins rather than to margins already widened.
        val viewForInset = findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout
        val layoutParams = viewForInset.layoutParams as ViewGroup.MarginLayoutParams
        viewRects.put(viewForInset.hashCode(), Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin))
        (findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).setOnApplyWindowInsets { insets ->
            val rect = viewRects[this.hashCode()]!!
            // Left, top and right get the system insets added, while the bottom keeps its original
            // margin; a top margin of 8 with a top inset of 24 gives 32 on every pass.
            with(this.layoutParams as ViewGroup.MarginLayoutParams) {
                setMargins(insets.systemWindowInsetLeft + rect.left, insets.systemWindowInsetTop + rect.top,
                    insets.systemWindowInsetRight + rect.right, rect.bottom)
            }
            this.requestLayout()
        }
        // After the first layout, if less than half the scroll view's height has been scrolled,
        // the floating counter slides up by that full height, out of view; onScrollChanged later
        // brings it back.
        scrollView?.onLaidOut {
            val swipeDistance = height
            if (scrollY < swipeDistance / 2)
                (findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout?)?.animate()?.translationY(-swipeDistance.toFloat())
        }

        // Server wording names string resources under pricing.offer_wording: cta for the button,
        // title for the headline and badge for the badge.
        Dorderio.launchData?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.run {
            try {
                optStringNull("cta")?.let {
                    val resId = getResourceId(it, "string")
                    (findViewCached(ViewIds.bUpgrade) as Button).setText(resId)
                }
                optStringNull("title")?.let {
                    // A name containing _s_, starting with s_ or ending with _s is used as a
                    // format string filled with the user's name and shown without all caps.
                    if (it.contains("_s_") || it.startsWith("s_") || it.endsWith("_s")) {
                        (findViewCached(ViewIds.tvOfferHeadline) as TextView).isAllCaps = false
                        val resId = getResourceId(it, "string")
                        (findViewCached(ViewIds.tvOfferHeadline) as TextView).text = getString(resId, getUserName())
                    } else {
                        val resId = getResourceId(it, "string")
                        (findViewCached(ViewIds.tvOfferHeadline) as TextView).setText(resId)
                    }
                }
                optStringNull("badge")?.let {
                    if (it.contains("_s_") || it.startsWith("s_") || it.endsWith("_s")) {
                        // Such a badge stops being centred and aligns with the headline's start,
                        // but only when its layout params are RelativeLayout ones.
                        val layoutParams = (findViewCached(ViewIds.tvOfferBadge) as TextView).layoutParams
                        (layoutParams as? RelativeLayout.LayoutParams)?.run {
                            removeRule(RelativeLayout.CENTER_HORIZONTAL)
                            addRule( RelativeLayout.ALIGN_START, R.id.tvOfferHeadline )
                        }
                        (findViewCached(ViewIds.tvOfferBadge) as TextView).isAllCaps = false
                        val resId = getResourceId(it, "string")
                        (findViewCached(ViewIds.tvOfferBadge) as TextView).text = getString(resId, getUserName())
                    } else {
                        val resId = getResourceId(it, "string")
                        (findViewCached(ViewIds.tvOfferBadge) as TextView).setText(resId)
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown. Any other failure is logged and skips the keys not yet
                // applied in this block, so a failing cta leaves the title and badge as laid out.
                if (e is CancellationException) throw e
                Logger2.logException(6, e)
            }
        }

        // Starts the countdown only when nothing has counted as a reaction; it posts on the
        // handler created in saveState.
        if (!reacted)
            mainThreadHandler.postDelayed(counterRunnable, 1_000)
    }

    /**
     * Fills the full and discounted price labels, the saving heading and the per-week or
     * per-person extras. Before the two amounts are compared, the full amount is converted to the
     * discount's billing period.
     */
    @SuppressLint("SetTextI18n")
    override fun updatePricing(paymentMethod: PaymentMethod) {
        // The starting periods come from the product line names; the weekly case is the one that
        // is neither annual nor monthly.
        var isForAnnualFullPrice = "annual" in fullPriceProductLine
        var isForMonthlyFullPrice = "monthly" in fullPriceProductLine
        val isForAnnualDiscount = "annual" in discountProductLine

        var fullPrice: String
        var discountPrice: String
        var fullPriceAmount: Double
        var discountPriceAmount: Double
        var isDiscountYearly: Boolean

        when (paymentMethod) {
            // On the store path, amounts come from the loaded details in micros divided by one
            // million, otherwise from built-in defaults; 44,950,000 micros gives 44.95.
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                val fullPriceAmount0 = when {
                    isForAnnualFullPrice -> 89.95
                    isForMonthlyFullPrice -> 12.95
                    else -> 4.95
                }
                val discountPriceAmount0 = if (isForAnnualDiscount) 44.95 else 6.45
                // The introductory price is used only when both its amount and its cycle count are
                // positive; otherwise the regular price stands.
                val introCycles = discountSkuDetails?.introductoryPriceCycles ?: 0

                fullPriceAmount = fullPriceSkuDetails?.priceAmountMicros?.div(1_000_000.0) ?: fullPriceAmount0
                discountPriceAmount = discountSkuDetails?.run { if (introductoryPriceAmountMicros > 0 && introCycles > 0) introductoryPriceAmountMicros else priceAmountMicros }
                    ?.div(1_000_000.0) ?: discountPriceAmount0
                fullPrice = fullPriceSkuDetails?.price ?: fullPriceAmount0.formatPrice()
                discountPrice = discountSkuDetails?.let { if (it.introductoryPriceAmountMicros > 0 && introCycles > 0) it.introductoryPrice else it.price }
                    ?: discountPriceAmount0.formatPrice()

                // The billing cycles of the loaded products take precedence over the product lines
                val fullPriceSku = fullPriceSkuDetails?.sku
                // A loaded full-price id decides annual by ".yearly.". Monthly is true only when
                // the plan is not annual and the id has ".monthly."; with no id, the line's flag
                // stays.
                if (fullPriceSku != null)
                    isForAnnualFullPrice = ".yearly." in fullPriceSku
                isForMonthlyFullPrice = !isForAnnualFullPrice && (fullPriceSku?.contains(".monthly.") ?: isForMonthlyFullPrice)
                isDiscountYearly = discountSkuDetails?.sku?.contains(".yearly.") ?: isForAnnualDiscount
            }
            // On the card path, prices are read from stored preferences keyed by period, with the
            // same defaults, and the periods come only from the product lines.
            PaymentMethod.CARD -> {
                val preferences = Prefs.with(null)
                val fullPriceKey = when {
                    isForAnnualFullPrice -> "annualSubscriptionPrice"
                    isForMonthlyFullPrice -> "monthlySubscriptionPrice"
                    else -> "weeklySubscriptionPrice"
                }
                val fullPriceAmount0 = when {
                    isForAnnualFullPrice -> 89.95
                    isForMonthlyFullPrice -> 12.95
                    else -> 4.95
                }

                fullPriceAmount = Prefs.getDouble(preferences, fullPriceKey, fullPriceAmount0)
                discountPriceAmount = Prefs.getDouble(
                    Prefs.with(null),
                    if (isForAnnualDiscount) "annualDiscountSubscriptionPrice" else "monthlyDiscountSubscriptionPrice",
                    if (isForAnnualDiscount) 44.95 else 6.45
                )
                fullPrice = fullPriceAmount.formatPrice()
                discountPrice = discountPriceAmount.formatPrice()
                isDiscountYearly = isForAnnualDiscount
            }
        }

        when {
            // Annual against monthly divides the full amount by 12, so 89.95 becomes about 7.50
            // against 6.45.
            isForAnnualFullPrice && !isDiscountYearly -> {
                (findViewCached(ViewIds.tvPriceFull) as TextView).text = getString(R.string.s_per_year, fullPrice)
                (findViewCached(ViewIds.tvPriceDiscounted) as TextView).text = getString(R.string.only_s_per_month, discountPrice).toLowerCaseLocale()
                fullPriceAmount /= 12
            }
            // Weekly against yearly multiplies by 52, so 4.95 becomes 257.40 against 44.95.
            !isForAnnualFullPrice && !isForMonthlyFullPrice && isDiscountYearly -> {
                (findViewCached(ViewIds.tvPriceFull) as TextView).text = getString(R.string.s_per_week, fullPrice)
                (findViewCached(ViewIds.tvPriceDiscounted) as TextView).text = getString(R.string.only_s_per_year, discountPrice).toLowerCaseLocale()
                fullPriceAmount *= 52
            }
            // Monthly against yearly multiplies by 12, so 12.95 becomes 155.40; outside retention,
            // the shown monthly text passes through localizePrice.
            isForMonthlyFullPrice && isDiscountYearly -> {
                (findViewCached(ViewIds.tvPriceFull) as TextView).text = getString(R.string.s_per_month, fullPrice.let { if (isRetention) it else localizePrice(it, 12 * fullPriceAmount) })
                (findViewCached(ViewIds.tvPriceDiscounted) as TextView).text = getString(R.string.only_s_per_year, discountPrice).toLowerCaseLocale()
                fullPriceAmount *= 12
            }
            // The periods already match here (annual with yearly, monthly with monthly), so no
            // scaling is done.
            isForAnnualFullPrice || isForMonthlyFullPrice -> {
                (findViewCached(ViewIds.tvPriceFull) as TextView).text = getString(if (isForAnnualFullPrice) R.string.s_per_year else R.string.s_per_month, fullPrice)
                (findViewCached(ViewIds.tvPriceDiscounted) as TextView).text = getString(if (isDiscountYearly) R.string.only_s_per_year else R.string.only_s_per_month, discountPrice).toLowerCaseLocale()
            }
            else -> {
                (findViewCached(ViewIds.tvPriceFull) as TextView).text = getString(R.string.s_per_week, fullPrice)
                (findViewCached(ViewIds.tvPriceDiscounted) as TextView).text = getString(R.string.only_s_per_month, discountPrice).toLowerCaseLocale()
                // Weekly against monthly multiplies by 52 and then divides by 12, so 4.95 becomes
                // 21.45.
                fullPriceAmount *= 52
                fullPriceAmount /= 12
            }
        }

        // Retention shows the full-price row. Otherwise a yearly discount gets its per-week
        // equivalent appended in gray, for example 44.95 / 52 ≈ 0.86.
        if (isRetention)
            ((findViewCached(ViewIds.tvPriceFull) as TextView).parent as View).visibility = View.VISIBLE
        else if (isDiscountYearly) {
            val weeklyPrice = localizePrice(discountPrice, discountPriceAmount / 52)
            (findViewCached(ViewIds.tvPriceDiscounted) as TextView).text = fromHtml(
                "${(findViewCached(ViewIds.tvPriceDiscounted) as TextView).getTrimmedText()}<font color='${getColorRes(R.color.gray6, this).formatColorHex()}'>${getString(R.string.s1_s2_in_brackets, "", getString(R.string.s_per_week, weeklyPrice))}</font>"
            )
        }

        // The difference between the discounted amount and the period-matched full amount picks
        // the heading: above 1, it fills the percent-off title and the save text, and otherwise a
        // plan-based title is shown without the underline.
        Iab.PriceDifference.difference(discountPriceAmount, fullPriceAmount).let {
            // The underline stays only when the localized title contains " Off", "%" or the
            // locale's percent sign. The save text drops a leading "!" and a trailing "!" or
            // full-width "！".
            if (it > 1) {
                (findViewCached(ViewIds.tvUpgradeTitle) as TextView?)?.text = getString(R.string.get_pro_plus_at_d_percent_off, it)
                (findViewCached(ViewIds.tvUpgradeTitle) as TextView?)?.getTrimmedText()?.let { text ->
                    if (!text.endsWith(" Off") && '%' !in text && getPercentChar(getDecimalFormatSymbols()) !in text)
                        (findViewCached(ViewIds.ivUnderline) as ImageView?)?.visibility = View.GONE
                }

                (findViewCached(ViewIds.tvSave) as TextView?)?.text = getString(R.string.save_d, it)
                    .removePrefix("!")
                    .removeSuffix("!")
                    .removeSuffix("！")
            } else {
                (findViewCached(ViewIds.tvUpgradeTitle) as TextView?)?.setText(if (isForAnnualDiscount) R.string.save_big_with_yearly else R.string.save_with_monthly_plan)
                (findViewCached(ViewIds.ivUnderline) as ImageView?)?.visibility = View.GONE
                // A negative difference hides the save text and the arrow. Otherwise the save text
                // says the price stays the same, set as two bottom-centred lines on phones in
                // portrait.
                if (it < 0) {
                    (findViewCached(ViewIds.tvSave) as TextView?)?.visibility = View.GONE
                    (findViewCached(ViewIds.ivArrow) as ImageView?)?.visibility = View.GONE
                } else {
                    if (!isLandscape && !isTablet) {
                        (findViewCached(ViewIds.tvSave) as TextView?)?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        (findViewCached(ViewIds.tvSave) as TextView?)?.setLines(2)
                        (findViewCached(ViewIds.tvSave) as TextView?)?.maxLines = 2
                    }
                    (findViewCached(ViewIds.tvSave) as TextView?)?.setText(R.string.change_plan_keep_same_price)
                }
            }
        }

        // In the PDF flavor, a yearly discount is split between the user and their shareable
        // friends, so 3 friends give 44.95 / 4 ≈ 11.24 per person.
        if (isForAnnualDiscount && isPdfFlavor) {
            val n = AppInfo.shareableFriendCount
            val numberOfUsers = n + 1
            val totalPrice = localizePrice(discountPrice, discountPriceAmount / numberOfUsers)
            (findViewById<View>(R.id.tvInvite) as? TextView)?.text = "${getQuantityString(R.plurals.p_share_your_pro_plus_benefits_with_d_friends, n)}\n${getString(R.string.only_s_per_year_per_person, totalPrice)}"
        }
    }

    /**
     * Every finish, including the ineligible exit in onCreate, records the skip, its time and one
     * more repeat; onCreate reads the repeat count to tag the source.
     */
    override fun finish() {
        Prefs.edit(userPreferences)
            .putBoolean("prefsKeySkippedUpgradeOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", Prefs.getInt(userPreferences, "prefsKeyLimitedOfferRepeat") + 1)
            .apply()
        super.finish()
    }

    override fun saveState(savedInstanceState: Bundle?) {
        // Without an OFFER extra, a default offer built from upgradeScrollable and annual is used.
        limitedOffer = intent.extras?.getExtra<LimitedOffer>("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("upgradeScrollable", "annual", 0L)

        // A restored bundle brings back the countdown, the reaction and the lines. A fresh start
        // marks the screen as seen and takes the lines from extras, or else from the offer's
        // period: monthly gives monthly lines and anything else annual.
        val (mainScreenFullPriceProductLine, mainScreenProductLine) = if (savedInstanceState != null) {
            counter = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
            val fullPriceProductLine = savedInstanceState.getString("FULL_PRICE_PRODUCT_LINE")
            val productLine = savedInstanceState.getString("PRODUCT_LINE")
            Pair(fullPriceProductLine, productLine)
        } else {
            Prefs.setBoolean(userPreferences, "prefsKeySeenUpgradeScreen", true)
            Prefs.setLong(userPreferences, "prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())
            val fullPriceProductLine = intent.getStringExtra("FULL_PRICE_PRODUCT_LINE") ?: if (limitedOffer.period == "monthly") "pro_plus_monthly" else "pro_plus_annual"
            val productLine = intent.getStringExtra("PRODUCT_LINE") ?: if (limitedOffer.period == "monthly") "pro_plus_monthly_discount" else "pro_plus_annual_discount"
            Pair(fullPriceProductLine, productLine)
        }
        // A line missing from the bundle or extras keeps the field's current value.
        fullPriceProductLine = mainScreenFullPriceProductLine ?: fullPriceProductLine
        discountProductLine = mainScreenProductLine ?: discountProductLine
        // The handler is created here, and the countdown posts to it, so this must run before
        // onCreateFromBundle.
        mainThreadHandler = Handler(Looper.getMainLooper())

        // Details passed as JSON in the extras, which need both keys, mark a purchase as already
        // started and fill both plans without the store list.
        if (intent.hasExtra("FULL_PRICE_PRODUCT_DETAILS") && intent.hasExtra("PRODUCT_DETAILS")) {
            purchaseStarted = true
            fullPriceSkuDetails = SkuDetails(intent.getStringExtra("FULL_PRICE_PRODUCT_DETAILS")!!)
            discountSkuDetails = SkuDetails(intent.getStringExtra("PRODUCT_DETAILS")!!)
            ownedSkus = intent.extras?.getExtra<List<String>>("ACCOUNT_HOLD_PRODUCT_IDS", object : TypeToken<List<String>>() {})
        }
    }

    override fun setDetails(details: List<SkuDetails>) {
        // In retention, the full-price product is the user's own non-discount purchase, preferring
        // yearly, then monthly, then any, and its cycle resets the full-price line; a yearly
        // purchase gives pro_plus_annual.
        val purchasedProductId = if (isRetention)
            purchases?.filter { iab ->
                !iab.skus.any { sku ->
                    sku.contains(".discount.")
                }
            }?.let { list ->
                (list.firstOrNull { iab -> iab.skus.any { it.contains(".yearly.") } }
                    ?: list.firstOrNull { iab -> iab.skus.any { it.contains(".monthly.") } }
                    ?: list.firstOrNull())?.skus?.firstOrNull()
            } else null
        if (purchasedProductId != null) {
            fullPriceProductLine = when {
                ".weekly." in purchasedProductId -> "pro_plus_weekly"
                ".monthly." in purchasedProductId -> "pro_plus_monthly"
                else -> "pro_plus_annual"
            }
        }

        // Without such a purchase, the line's variants for its cycle are localized. The matching
        // details whose id comes earliest in the list win, because the comparator sorts by list
        // position.
        val fullPriceSkus = if (purchasedProductId != null) {
            listOf(purchasedProductId)
        } else {
            val cycle = if (fullPriceProductLine.contains("annual"))
                "com.dorderio.pro.yearly.2"
            else if (fullPriceProductLine.contains("monthly"))
                "com.dorderio.pro.monthly.2"
            else ".weekly."

            skuVariants(fullPriceProductLine, listOf(cycle)).map { localizeSku(it) }
        }
        fullPriceSkuDetails = details
            .asSequence()
            .filter { it.sku in fullPriceSkus }
            .sortedWith(SkuOrderComparator(fullPriceSkus))
            .firstOrNull()
        // The discount details follow discountSkus the same way; with no match the field stays
        // null and updatePricing uses defaults.
        discountSkuDetails = details
            .asSequence()
            .filter { it.sku in discountSkus }
            .sortedWith(DiscountSkuOrderComparator(discountSkus))
            .firstOrNull()

        // Only store pricing depends on these details, so card pricing is not redrawn.
        if (paymentMethod == PaymentMethod.GOOGLE)
            updatePricing(paymentMethod)
    }

    /**
     * Any product id containing ".discount." maps to the discount details, and every other id to
     * the full-price details.
     */
    override fun getSkuDetailsFor(product: String): SkuDetails? =
        if (".discount." in product) discountSkuDetails else fullPriceSkuDetails

    override fun onPurchaseIdle() {}

    /**
     * The upgrade button buys the offer's discounted product: the one the store's details gave, else its line's first
     * product (as UpgradeActivity buys its plan's first product).
     */
    private fun onClickUpgrade() {
        buy(discountSkuDetails?.sku ?: discountSkus.first())
    }

    /** The products of the offer's discounted line, the preferred first. */
    private val discountSkus: List<String>
        get() = skuVariants(discountProductLine, listOf(if (discountProductLine.contains("annual")) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1")).map { localizeSku(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Outside retention, a positive repeat count from earlier finishes is appended, so a
        // source "X" skipped twice before becomes "X 2".
        if (!isRetention) {
            val repeatCount = userPreferences.getInt("prefsKeyLimitedOfferRepeat", 0)
            if (repeatCount > 0)
                source = "$source $repeatCount"
        }

        // The show is logged only on a fresh start, not on recreation.
        if (savedInstanceState == null)
            Analytics.logShowOffer("upgrade", source)

        // A fresh, non-redirect launch of an ineligible offer closes at once; setting reacted
        // stops any countdown tick already posted.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.isOfferEligible("upgradeScrollable", null)) {
            finish()
            reacted = true
            return
        }

        // The flag is true while the offer is on screen. onPause clears it, and onStart or
        // onResume set it again only for a redirect or a still-eligible offer.
        Prefs.setBoolean(userPreferences, "prefsKeyOfferingDiscount", true)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position is taken as the PaymentMethod ordinal, so the adapter must list the
        // methods in enum order.
        updatePricing(PaymentMethod.values()[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onPause() {
        Prefs.setBoolean(userPreferences, "prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) != true && !limitedOffer.isOfferEligible("upgradeScrollable", null))
            return

        Prefs.setBoolean(userPreferences, "prefsKeyOfferingDiscount", true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            // These keys match the ones saveState reads back.
            putInt("COUNTER", counter)
            putBoolean("REACTED", reacted)
            putString("FULL_PRICE_PRODUCT_LINE", fullPriceProductLine)
            putString("PRODUCT_LINE", discountProductLine)
        }
    }

    override fun onScrollChanged() {
        super.onScrollChanged()

        // Slides the floating counter out while the top half is visible and back in once it is scrolled away
        scrollView?.run {
            // The switch point is half the scroll view's height, the same as the first-layout
            // check.
            val swipeDistance = height
            if (scrollY < swipeDistance / 2) {
                // Moving to -1 before animating keeps this check from restarting the slide on
                // later scroll events; the slide ends at the full negative height that the other
                // branch tests for.
                if ((findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).translationY == 0f) {
                    (findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).translationY = -1f
                    (findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).animate().translationY(-swipeDistance.toFloat())
                }
            } else {
                // Only a counter resting fully out of view slides back in, and 1 - height marks it
                // as moving; with a height of 1600 and scrollY 900, it goes from -1600 back to 0.
                if ((findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).translationY == -swipeDistance.toFloat()) {
                    (findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).translationY = 1f - swipeDistance
                    (findViewCached(ViewIds.clFloatingCounter) as ConstraintLayout).animate().translationY(0f)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Same eligibility gate as onResume.
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) != true && !limitedOffer.isOfferEligible("upgradeScrollable", null))
            return

        Prefs.setBoolean(userPreferences, "prefsKeyOfferingDiscount", true)
    }
}
