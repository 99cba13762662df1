/*
 * Drives a dialog that sells one subscription or credit pack by card: onCreate reads the reason
 * and product arguments and picks a price from preferences or Cache.recentTemplates, then
 * initContent fills the price line, discount widgets and card form. Branches throughout test the
 * product id string, either by substring (".weekly.", ".monthly.", ".yearly.", ".discount.") or by
 * prefix with the last version segment dropped. The discount code and its description are shared
 * state: set by the server lookup in updateDiscountInfo, kept across recreation through
 * onSaveInstanceState, and sent as discount_code by both sendPurchaseRequest and purchase. View
 * lookups go through findCachedView, which keeps found views until clearCache runs.
 */
package com.dorderio.app.fragments

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.PaymentServer
import com.dorderio.app.utilities.Stripe
import com.dorderio.app.utilities.annualFreeTrailDays
import com.dorderio.app.utilities.formatPrice
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.monthlyFreeTrailDays
import com.dorderio.app.utilities.showGenericErrorToast as notifyRequestFailed
import com.dorderio.app.utilities.test.cardPayment
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.weeklyFreeTrailDays
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.configuration
import com.dorderio.core.base.getDouble
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.isDarkMode
import com.dorderio.core.base.prefs
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.args
import com.dorderio.core.util.clearError
import com.dorderio.core.util.formatHTML
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.productArg
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.showError
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import com.dots.abedalkareem.amdotsview.AMDots

import java.net.HttpURLConnection

import org.json.JSONObject

/**
 * Subclasses must implement configureDialog, which runs each time the alert builder is configured.
 */
abstract class StripePayment : DialogScreenFragment(), Stripe {

    /**
     * Both lateinit fields are set in onCreate; reading reason or product before that throws.
     */
    lateinit var reasonVar: String
    lateinit var productVar: String
    /**
     * Starts at -1.0 and is replaced in onCreate; a product that no onCreate branch matches keeps
     * this value, and formatPrice then receives it in initContent.
     */
    override var price: Double? = -1.0
    /**
     * discountCode and discountDescription come from the server lookup in updateDiscountInfo or
     * from saved instance state, and stay null until one of them supplies a value.
     */
    private var discountCode: String? = null
    private var discountDescription: String? = null

    override val toolbarActivity: ToolbarActivity? get() = toolbarActivity()

    /**
     * Looked up directly rather than through findCachedView, so each read searches the view tree
     * again and gives null before the view exists.
     */
    override val progressView: View? get() = view?.findViewById(R.id.progressMain)

    override val reason: String
        get() = reasonVar

    override val product: String
        get() = productVar

    override val isCardPaymentAvailable get() = true

    override val isCvcFieldLast get() = true

    val publishableKey2: String?
        get() = null

    override fun onDismissed() {
        // Posts cmdNotifyPaymentDismissed carrying the product id, with zero delay.
        Event("cmdNotifyPaymentDismissed", product).postDelayed(0L)
    }

    override fun configureAlert(builder: AlertDialog.Builder) {
        // The subclass hook runs first, before the two buttons are set.
        configureDialog()
        // Both button handlers are empty; the positive button gets its real listener in
        // onAlertShown.
        builder.setPositiveButton(R.string.pay_by_credit_card) { _, _ -> }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    abstract fun configureDialog(): Unit

    override fun onAlertShown(d: AlertDialog) {
        // Registers the shown dialog's buttons with the cardPayment and popup test handles.
        cardPayment.button.payByCreditCard.set(d.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(AlertDialog.BUTTON_NEGATIVE))

        // Setting the listener on the button after the dialog is shown replaces the builder's
        // handler, so a tap no longer dismisses the dialog by itself.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(StripePaymentClickListener(this, 2))
    }

    override val topMargin: Int? get() = null

    override fun initContent(savedInstanceState: Bundle?) {
        initCardForm(savedInstanceState)

        // Binds the learn-more button, the apply button and the code field to the cardPayment test
        // handles.
        cardPayment.button.help.set(bLearnMore)
        cardPayment.button.applyDiscountCode.set(bApplyDiscount)
        cardPayment.textField.discountCode.set(etDiscountCode)

        // A null price falls back to -1.0 before formatting.
        val price: String? = formatPrice(this.price ?: -1.0)
        // Subscriptions get a billed-per-interval line. A product such as "credits.1.1" matches
        // the "credits.1" prefix and shows the bare price. Any other product clears the text.
        tvPrice!!.text = when {
            product.contains(".weekly.") -> formatString(R.string.billed_weekly_at_s, price)
            product.contains(".monthly.") -> formatString(R.string.billed_monthly_at_s, price)
            product.contains(".yearly.") -> formatString(R.string.billed_annually_at_s, price)
            product.startsWith("credits.1.1".substringBeforeLast('.')) -> price
            else -> null
        }

        val learnMore = bLearnMore!!
        // A long press shows the learn-more tooltip; a tap goes to StripePaymentClickListener with
        // code 0.
        learnMore.setOnLongClickListener(TooltipLongClickListener(R.string.learn_more, learnMore))
        bLearnMore!!.setOnClickListener(StripePaymentClickListener(this, 0))

        // Reads as (neither pro monthly nor pro yearly) or any discount product. Such products
        // hide the code entry and description and fall back to updateDiscountInfo. Example:
        // "com.dorderio.pro.yearly.discount.2" hides the entry even though it is a pro yearly
        // product.
        if (!product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) &&
                !product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.')) ||
                product.contains(".discount.")) {
            flDiscountCode!!.visibility = View.GONE
            tvAppliedDiscount!!.visibility = View.GONE
            llDiscountDescription!!.visibility = View.GONE

            updateDiscountInfo(product)
        } else {
            // After recreation the saved code and description are shown as they are, so the server
            // lookup is not repeated; when formatHTML returns null, the raw text is used.
            if (discountCode != null && discountDescription != null) {
                showDiscountDescription(discountDescription!!.formatHTML() ?: discountDescription!!)
            } else {
                updateDiscountInfo(product)
            }

            // The keyboard action applies the code only while the field has text
            fun applyDiscountCodeAction(code: CharSequence) {
                etDiscountCode!!.clearError()

                if (code.isEmpty())
                    (etDiscountCode as TextView).setOnEditorActionListener(null)
                else
                    etDiscountCode!!.setOnImeAction(SetDiscountCodeAction(this))
            }

            // Moving focus down from the code field lands on the card number field.
            etDiscountCode!!.nextFocusDownId = R.id.et_card_number

            // Every edit re-checks the trimmed text, so the IME action is added or removed as the
            // field fills or empties.
            etDiscountCode!!.addAfterTextListener { text, _, _, _ ->
                applyDiscountCodeAction(text?.trim() ?: "")
            }
            // Runs once for the text already in the field, such as restored text, because the
            // listener fires only on later edits.
            applyDiscountCodeAction(etDiscountCode!!.trimmedText)

            // The apply button goes to StripePaymentClickListener with code 1.
            bApplyDiscount!!.setOnClickListener(StripePaymentClickListener(this, 1))
        }

        val progress = progressView
        // Only when the app is in dark mode but the system configuration is not night mode does an
        // AMDots progress view get the dark-theme colors parsed from the string array; other
        // progress views are left unchanged.
        if (isDarkMode && configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
            (progress as? AMDots)?.setColors(
                resources.getTextArray(R.array.dark_theme_indicator_colors).map { Color.parseColor(it.toString()) }
            )
    }

    override fun onResume() {
        super.onResume()

        // When the card widget exists, focus moves to its card number field.
        if (isAlive())
            cardWidget?.run { findViewById<View>(R.id.et_card_number).requestFocus() }
    }

    /**
     * Empties the view cache so later lookups search the current view again.
     */
    override fun clearCache() = viewCache.clear()

    fun sendPurchaseRequest(url: String, product: String) {
        // Nothing is sent once the fragment is no longer alive.
        if (!isAlive())
            return

        // Every request names the account, "pdf" or "dorderio", by app flavor.
        var params = JSONObject()
            .put("account", if (isPdfFlavor) "pdf" else "dorderio")

        // Only the four listed credit products and the pro weekly, monthly and yearly products are
        // posted; any other product, lifetime ones included, returns without a request.
        when {
            this.product.contains("lifetime") || this.product.contains("credits") -> {
                when(this.product) {
                    "credits.1.1", "credits.2.1", "credits.3.1", "credits.3.discount.1" -> {
                        // Drops the version and renames discount to offer: "credits.3.discount.1"
                        // becomes "credits.3.offer" and "credits.2.1" becomes "credits.2".
                        params = params
                            .put("product", this.product.substringBeforeLast(".").replace("discount", "offer"))
                    }
                    else -> return // only to be sent when there is a product id
                }
            }
            // The prefix checks drop the trailing version segment, so "com.dorderio.pro.monthly.2"
            // matches any "com.dorderio.pro.monthly." product.
            this.product.startsWith("com.dorderio.pro.weekly.1".substringBeforeLast('.')) ||
                    this.product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) ||
                    this.product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.')) -> {
                // Example: "com.dorderio.pro.yearly.discount.2" sends plan "pro.offer" and
                // interval "year".
                params = params.apply {
                    put("plan", "pro${if (this@StripePayment.product.contains("discount")) ".offer" else ""}")
                    put("interval", when {
                        // Checks run in order, so when several interval words appear the first
                        // match wins; when none appears, month is sent.
                        this@StripePayment.product.contains("daily") -> "day"
                        this@StripePayment.product.contains("weekly") -> "week"
                        this@StripePayment.product.contains("monthly") -> "month"
                        this@StripePayment.product.contains("yearly") -> "year"
                        else -> "month"
                    })
                }
            }
            else -> return
        }

        // Sends a code applied earlier, or the product id stored in its place when the server
        // token was empty.
        val token = discountCode
        if (token != null)
            params.put("discount_code", token)

        // Posts with the url and product arguments; that product may differ from this.product,
        // which chose the fields above.
        PaymentServer.post(this, url, product, params)
    }

    /**
     * The card token or saved card pays for [product] through the Stripe gateway (processPayment):
     * the account of this app, the product and the discount code when one was applied. GUESS: the
     * product id tells the server the plan and interval (sendPurchaseRequest's fields).
     */
    override fun purchase(stripeToken: String?, stripeId: String?) {
        val params = JSONObject()
            .put("account", if (isPdfFlavor) "pdf" else "dorderio")
            .put("product", product)
        // The discount code is added only when one is set.
        discountCode?.let { params.put("discount_code", it) }
        processPayment(stripeToken, stripeId, params, PaymentMethod.CARD, false, false)
    }

    override fun isSuccessResult(result: JSONObject?, joParams: JSONObject): Boolean {
        // Dismisses the dialog and reports success for any result, null included.
        dismiss()
        return true
    }

    override fun setPaymentMethod(method: PaymentMethod) {
    }

    fun updateTrialInfo(freeDays: Int, onPricingPage: Boolean) {
        // A positive trial length shows the plural trial text, adds the one-trial-per-person line
        // and reveals the learn-more button. Zero or less hides the applied-discount label and the
        // description, and hides the code entry only when onPricingPage is true.
        if (freeDays > 0) {
            showDiscountDescription(getQuantityString(R.plurals.p_try_d_days_for_free, freeDays) + "\n"
                    + resString(R.string.one_free_trial_per_person))

            bLearnMore!!.visibility = View.VISIBLE
        } else {
            if (onPricingPage)
                flDiscountCode!!.visibility = View.GONE

            tvAppliedDiscount?.visibility = View.GONE

            llDiscountDescription?.visibility = View.GONE
        }
    }

    fun updateDiscountInfo(product: String) {
        // Branch order matters: business products match first and show nothing. Weekly, monthly
        // and yearly follow, so a ".monthly.discount." product shows a saving rather than a trial.
        when {
            product.contains(".business.") -> {}

            product.contains(".weekly.") ->
                updateTrialInfo(freeDays = weeklyFreeTrailDays(true), onPricingPage = true)

            product.contains(".monthly.") ->
                if (product.contains(".discount."))
                    // The saving compares this product's price with the regular monthly price from
                    // preferences (12.95 when unset) through Iab.discountPercent.
                    showDiscountDescription(formatString(R.string.save_d, Iab
                        .discountPercent(price, prefs(null).getDouble("monthlySubscriptionPrice", 12.95))))
                else
                    updateTrialInfo(freeDays = monthlyFreeTrailDays(true), onPricingPage = false)

            product.contains(".yearly.") ->
                if (product.contains(".discount."))
                    showDiscountDescription(formatString(R.string.save_d, Iab
                        .discountPercent(price, prefs(null).getDouble("annualSubscriptionPrice", 89.95))))
                else
                    updateTrialInfo(freeDays = annualFreeTrailDays(true), onPricingPage = false)

            // The large-pack discount compares against the cached "credits.3" price, or 20.0 when
            // the cache has none.
            product == "credits.3.discount.1" ->
                showDiscountDescription(formatString(R.string.save_d, Iab
                    .discountPercent(price, Cache.recentTemplates["credits.3.1".substringBeforeLast('.')] as Double? ?: 20.0)))

            // Small credit packs have no trial, so the zero-day branch hides the discount views
            // and the code entry.
            product.startsWith("credits.1.1".substringBeforeLast('.')) ->
                updateTrialInfo(freeDays = 0, onPricingPage = true)

            // Any other non-empty product asks the server for a discount token; an empty product
            // does nothing.
            product.isNotEmpty() -> {
            // A visible progress view means a lookup is already running, so a second one is not
            // started.
            if (progressView?.visibility == View.VISIBLE)
                return

            setMainProgressVisibility(View.VISIBLE)

            FirestarterK<JSONObject>(
                scope = lifecycleScope,
                endpoint = "affiliation/fundingsource/subscriptiondiscounttokens/$product",
                completion = {
                    if (it.result != null) {
                        // optString gives an empty string when token is missing, and the product
                        // id is then used as the code.
                        discountCode = it.result!!.optString("token")
                        // getString throws if name or description is missing from the result.
                        discountDescription = "${it.result!!.getString("name")}\n${it.result!!.getString("description")}"

                        if (discountCode!!.isEmpty())
                            discountCode = product

                        showDiscountDescription(
                            discountDescription!!.formatHTML() ?: discountDescription!!
                        )

                        // While a server discount is shown, the learn-more button is hidden.
                        bLearnMore?.visibility = View.GONE

                        // The price line stays visible only when the discount includes free months
                        // or free days.
                        if (!it.result!!.has("free_months") && !it.result!!.has("free_days"))
                            tvPrice?.visibility = View.GONE
                    } else {
                        // A 404 while online marks the field as holding an invalid code. Any other
                        // failure, or being offline, shows the generic error toast.
                        if (isOnline(activity) && it.status == HttpURLConnection.HTTP_NOT_FOUND)
                            etDiscountCode?.showError(R.string.invalid_discount_code)
                        else
                            notifyRequestFailed()
                    }

                    setMainProgressVisibility(View.GONE)
                }
            )
        }
        }
    }

    /**
     * Sets the text and shows both the applied-discount label and the description container; any
     * view that is not found is skipped.
     */
    fun showDiscountDescription(text: CharSequence) {
        tvDiscountDescription?.text = text
        tvAppliedDiscount?.visibility = View.VISIBLE
        llDiscountDescription?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the argReason argument or the product argument is missing.
        reasonVar = requireArguments().getString("argReason")!!
        productVar = productArg()!!
        // Business products are matched before discount ones, and each preference key has a
        // default. Example: "com.dorderio.pro.monthly.discount.2" reads
        // monthlyDiscountSubscriptionPrice, or 6.45 when it is unset.
        price = when {
            product.contains(".weekly.") -> prefs(null).getDouble("weeklySubscriptionPrice", 4.95)
            product.contains(".monthly.") ->
                when {
                    product.startsWith("com.dorderio.business.monthly.1".substringBeforeLast('.')) -> prefs(null).getDouble("monthlyBusinessSubscriptionPrice", 14.99)
                    product.contains(".discount.") -> prefs(null).getDouble("monthlyDiscountSubscriptionPrice", 6.45)
                    else -> prefs(null).getDouble("monthlySubscriptionPrice", 12.95)
                }
            product.contains(".yearly.") ->
                when {
                    product.startsWith("com.dorderio.business.yearly.1".substringBeforeLast('.')) -> prefs(null).getDouble("annualBusinessSubscriptionPrice", 149.99)
                    product.contains(".discount.") -> prefs(null).getDouble("annualDiscountSubscriptionPrice", 44.95)
                    else -> prefs(null).getDouble("annualSubscriptionPrice", 89.95)
                }
            product == "credits.1.1" -> Cache.recentTemplates[product.substringBeforeLast('.')] as Double? ?: 5.0
            // Example: "credits.3.discount.1" looks up "credits.3.offer" in Cache.recentTemplates,
            // or uses 8.0 when it is absent.
            product == "credits.2.1" || product == "credits.3.discount.1" -> Cache.recentTemplates[product.substringBeforeLast('.').replace("discount", "offer")] as Double? ?: 8.0
            product == "credits.3.1" -> Cache.recentTemplates[product.substringBeforeLast('.')] as Double? ?: 20.0
            else -> price
        }

        // Null on first creation; after recreation, restores what onSaveInstanceState wrote.
        discountCode = savedInstanceState?.getString("discount_code")
        discountDescription = savedInstanceState?.getString("discount_description")
    }

    override val title: CharSequence?
        get() = when {
            product.contains(".weekly.") -> resString(R.string.subscription_weekly)
            product.contains(".monthly.") -> resString(R.string.subscription_monthly)
            product.contains(".yearly.") -> resString(R.string.subscription_annual)
            product == "credits.1.1" -> getQuantityString(R.plurals.p_credits, prefs(null).getInt("smallCreditPackAmount", 5))
            product == "credits.2.1" -> getQuantityString(R.plurals.p_credits, prefs(null).getInt("mediumCreditPackAmount", 10))
            product == "credits.3.1" || product == "credits.3.discount.1" -> getQuantityString(R.plurals.p_credits, prefs(null).getInt("largeCreditPackAmount", 30))
            else -> null
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super<DialogScreenFragment>.onSaveInstanceState(outState)

        // Card form state is saved alongside the discount fields, which are written only when
        // non-null.
        saveCardState(outState)
        discountCode?.let { outState.putString("discount_code", it) }
        discountDescription?.let { outState.putString("discount_description", it) }
    }

    companion object

    /**
     * Maps view ids to views found under this fragment's view; only successful lookups are stored.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * A miss searches the current view; a null result is not cached, so the next call searches
     * again.
     */
    override fun findCachedView(id: Int): View? {
        var v = viewCache[id]
        if (v == null) {
            v = view?.findViewById(id)
            if (v != null)
                viewCache[id] = v
        }
        return v
    }

    /**
     * Each accessor casts the cached lookup to its widget type and gives null when the view is not
     * found.
     */
    private val etDiscountCode: TextInputEditText?
        get() = findCachedView(ViewIds.etDiscountCode) as TextInputEditText?

    private val bLearnMore: ImageView?
        get() = findCachedView(ViewIds.bLearnMore) as ImageView?

    private val bApplyDiscount: ImageView?
        get() = findCachedView(ViewIds.bApplyDiscount) as ImageView?

    private val tvPrice: com.dorderio.core.view.TextView?
        get() = findCachedView(ViewIds.tvPrice) as com.dorderio.core.view.TextView?

    private val tvDiscountDescription: com.dorderio.core.view.TextView?
        get() = findCachedView(ViewIds.tvDiscountDescription) as com.dorderio.core.view.TextView?

    private val tvAppliedDiscount: com.dorderio.core.view.TextView?
        get() = findCachedView(ViewIds.tvAppliedDiscount) as com.dorderio.core.view.TextView?

    private val llDiscountDescription: LinearLayout?
        get() = findCachedView(ViewIds.llDiscountDescription) as LinearLayout?

    private val flDiscountCode: FrameLayout?
        get() = findCachedView(ViewIds.flDiscountCode) as FrameLayout?
}
