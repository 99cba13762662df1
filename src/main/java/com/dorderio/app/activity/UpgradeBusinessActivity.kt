/*
 * Runs the business subscription upgrade screen: it picks one monthly and one annual SkuDetails,
 * shows their prices on the two plan buttons and adjusts the layout for retention mode and expired
 * companies. onCreate restores state, records that the screen was seen and clears a notification
 * passed in the "item" extra; onCreateFromBundle then wires the views and renders prices once.
 * Later, setDetails fills monthlyDetails and annualDetails, which updatePrices and getSkuDetails
 * both read, and a "cmdExecuteAction" event can switch the payment method and re-render. Several
 * interface properties are backed by private fields that other methods also write, so each field
 * has more than one writer.
 */
package com.dorderio.app.activity

import com.dorderio.app.activity.trackUpgradeScreen as trackOpen
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.updateLayoutParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.formatPrice
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.skusFor as getConfigList
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.isCompanyExpired
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getAccentForegroundOrCustomColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getIconInactiveColor
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.base.isDarkColor
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.android.synthetic.main.activity_upgrade_business.*

class UpgradeBusinessActivity : ToolbarActivity(), SubscriptionIab {
    // Only used here to end the billing connection in onDestroy; null skips that step.
    override var billingHelper: BillingHelper? = null
    // Read in retention mode to find an owned business plan; null counts as owning neither plan.
    override var purchases: List<Purchase>? = null
    private var upgradeSource: String? = null
    private var currentPurchase: Purchase? = null
    private var pendingPurchase: Purchase? = null
    // lateinit: reading either set before it is assigned throws
    // UninitializedPropertyAccessException.
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    // Backing field for responseCode; nothing else here reads it.
    private var retryCount = 0
    override var errorDetails: Any? = null
    private var productIds: List<String>? = null
    // Set only by clearPurchaseState and returned by isSignedIn.
    private var accountSkipped = false
    // Set to true by refreshProducts on every onStart and exposed as purchaseInProgress.
    private var offerClosed = false
    // Written by setProPlus; it decides isMonthlyPlan, so it also selects the "monthly" or
    // "annual" suffix of getSkuBaseName.
    private var retentionShown = false
    // Null until setDetails finds a matching sku; updatePrices then falls back to fixed default
    // prices.
    private var monthlyDetails: SkuDetails? = null
    private var annualDetails: SkuDetails? = null
    // Compared in onActivityResult against two trigger strings to decide whether MainActivity
    // opens before finishing.
    private var trigger: String = ""
    override val isAccountAction = true

    // Shares pendingPurchase with the one-argument acknowledgePurchase, so either writer replaces
    // the other's value.
    override var restoredPurchase: Purchase?
        get() = pendingPurchase
        set(value) {
            pendingPurchase = value
        }

    // Only flips accountSkipped, which makes isSignedIn return true afterwards.
    override fun clearPurchaseState() {
        accountSkipped = true
    }

    // Shares currentPurchase with onPurchaseUpdated.
    override var conflictingPurchase: Purchase?
        get() = currentPurchase
        set(value) {
            currentPurchase = value
        }

    override val hasIncredibleValuePlan = false

    // The safe cast yields null when the view is missing or is not a Spinner, so every caller goes
    // through ?.
    val paymentSpinner: Spinner? get() = findViewById<View?>(R.id.sPaymentMethod) as? Spinner

    override fun isShutterstockAvailable() = isShutterstockEnabled

    fun getUpgradeSource(): String? {
        return upgradeSource
    }

    fun setUpgradeSource(upgradeSource: String?) {
        this.upgradeSource = upgradeSource
    }

    override var ownedSkus: List<String>?
        get() = productIds
        set(value) {
            productIds = value
        }

    // The spinner position is used directly as an enum ordinal, so the adapter's item order must
    // match PaymentMethod's declaration order. With no spinner, position 0 is used.
    override val paymentMethod get() = PaymentMethod.values()[paymentSpinner?.selectedItemPosition ?: 0]

    // True only when the company has no subscription date and is not expired.
    override val isUpgradeRequired get() = !hasCompanySubscriptionDate && !isCompanyExpired

    // Keeps the spinner selection and the button prices in step; does nothing when the spinner is
    // absent.
    fun selectPaymentMethod(value: PaymentMethod) {
        paymentSpinner?.apply {
            setSelection(value.ordinal)
            updatePrices(value)
        }
    }

    fun setTrigger(trigger: String) {
        this.trigger = trigger
    }

    fun getTrigger(): String {
        return trigger
    }

    override var responseCode: Int
        get() = retryCount
        set(value) {
            retryCount = value
        }

    override val layoutRes get() = R.layout.activity_upgrade_business

    // Example: in retention mode after setProPlus(true) this gives "business_retention_monthly";
    // outside retention with the default flag it gives "business_annual".
    fun getSkuBaseName() = "business_" + (if (isRetention) "retention_" else "") + planSuffix()

    /** The plan period of the config keys ("business_monthly" / "business_annual", as the product lists are read). */
    private fun planSuffix() = if (isMonthlyPlan()) "monthly" else "annual"

    // Each prefix drops the last dot segment of the default sku, so
    // "com.dorderio.business.monthly.1" becomes "com.dorderio.business.monthly". The match is
    // case-sensitive. A product such as "com.dorderio.business.yearly.3" returns annualDetails,
    // and any other product returns null.
    override fun getSkuDetails(product: String): SkuDetails? {
        return when {
            product.startsWith(
                "com.dorderio.business.monthly.1".substringBeforeLast('.', "com.dorderio.business.monthly.1"),
                false
            ) -> monthlyDetails
            product.startsWith(
                "com.dorderio.business.yearly.1".substringBeforeLast('.', "com.dorderio.business.yearly.1"),
                false
            ) -> annualDetails
            else -> null
        }
    }

    // False until setProPlus(true) is called.
    override fun isMonthlyPlan() = retentionShown

    override var isProPlusFlow: Boolean
        get() = false
        set(proPlusFlow) {
        // The getter always returns false, and assigning to the property starts navigation. When
        // the active company's permissions have "can_rename" set to true, UpdateWorkspaceActivity
        // opens with request code 1122, which onActivityResult handles. Otherwise the assigned
        // value goes to finishWithResult.
        if (getActiveCompany()?.permissions?.optBoolean("can_rename") == true)
            AnkoInternals.internalStartActivityForResult(this, UpdateWorkspaceActivity::class.java, 1122, arrayOf())
        else
            finishWithResult(proPlusFlow)
        }

    // Sets up the views in a fixed order: pricing check, view registration, texts, insets, expired
    // and retention layout, click listeners, spinner. It ends with updatePrices, so the buttons
    // show prices right away, using default amounts when no details have arrived yet.
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        loadPricingIfMissing()

        // Hands the spinner and the three buttons to the upgrade holders through their set calls.
        upgrade.dropDown.paymentMethod.set(paymentSpinner)
        upgrade.button.skip.set(bSkip)
        upgrade.button.upgradeMonthly.set(bUpgradeMonthly)
        upgrade.button.upgradeYearly.set(bUpgradeAnnually)

        tvMarketingContent.text = formatString(
            R.string.use_d_custom_marketing_materials,
            AppInfo.marketingMaterialsCount
        )
        tvInvite.text =
            getQuantityString(
                R.plurals.p_invite_d_team_members_and_collaborate,
                AppInfo.teamMembersCount
            )

        // The XML top margin is captured once, before the listener, so each insets pass adds the
        // inset to the original margin and does not stack. Example: a margin of 16 and an inset of
        // 24 give 40 on every pass, not 64 on the second.
        @Suppress("LocalVariableName")
        val bSkip_layout_margins_top =
            (bSkip.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        bSkip.setOnApplyWindowInsets { windowInsets ->    // keep the skip button below the system bars when drawing edge-to-edge
            (layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                topMargin =
                    windowInsets.systemWindowInsetTop + bSkip_layout_margins_top
                requestLayout()
            }
        }

        // Expired companies get the offer layout: logo hidden, and timer, headline and title
        // shown.
        if (isCompanyExpired) {
            ivAppLogo?.visibility = View.GONE
            tvTimer.visibility = View.VISIBLE
            tvOfferHeadline.visibility = View.VISIBLE
            tvOfferTitle.visibility = View.VISIBLE
        }

        // Hide the plan that is already owned and center the remaining button
        if (isRetention) {
            // A plan counts as owned when any purchase has a sku containing ".business." plus
            // ".yearly." or ".monthly.". Owning yearly hides the annual button and the save label
            // and centres the monthly button. Owning only monthly hides the monthly button and
            // centres the annual one. Owning neither leaves both buttons visible.
            if (purchases?.any { purchase ->
                    purchase.skus.any { sku ->
                        ".business." in sku &&
                                ".yearly." in sku
                    }
                } != true) {
                if (purchases?.any { purchase ->
                        purchase.skus.any { sku ->
                            ".business." in sku &&
                                    ".monthly." in sku
                        }
                    } == true) {
                    bUpgradeMonthly.visibility = View.GONE
                    // Constraining both start and end to the parent centres the remaining button
                    // horizontally.
                    bUpgradeAnnually.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        ConstraintLayout.LayoutParams.PARENT_ID.also {
                            startToStart = it
                            endToEnd = it
                        }
                    }
                }
            } else {
                tvSave.visibility = View.GONE
                bUpgradeAnnually.visibility = View.GONE
                bUpgradeMonthly.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    ConstraintLayout.LayoutParams.PARENT_ID.also {
                        startToStart = it
                        endToEnd = it
                    }
                }
            }
        }

        // The monthly, annual and skip buttons get the same listener type with arguments 0, 1 and
        // 2 (skip is set in updatePrices).
        bUpgradeMonthly.setOnClickListener(EditorAnalytics(this, 0))

        bUpgradeAnnually.setOnClickListener(EditorAnalytics(this, 1))

        // The adapter supplies the GOOGLE and CARD rows that the paymentMethod getter maps back by
        // position.
        paymentSpinner?.apply {
            adapter =
                PaymentMethodAdapter(this@UpgradeBusinessActivity)
            setOnTouchListener(
                TermsToggleListener(
                    this@UpgradeBusinessActivity,
                    1
                )
            )
        }

        updatePrices(paymentMethod)
    }

    // Works out a monthly price string, an annual price string and an optional intro amount for
    // the annual plan for the chosen method, then writes the save label and both button texts.
    @SuppressLint("SetTextI18n")
    fun updatePrices(paymentMethod: PaymentMethod) {
        val monthlyPrice: String?
        val annualPrice: String?
        val save: Double?
        val annualPriceAmount: Double

        when (paymentMethod) {
            // Both store methods read the SkuDetails; an introductory price counts only when its
            // micros are above 0 and it has at least one cycle.
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                val monthlyDetails = monthlyDetails
                // With no details the cycle count is 0, so the intro branches are skipped.
                val monthlyIntroCycles = monthlyDetails?.introductoryPriceCycles ?: 0
                val annualDetails = annualDetails
                val annualIntroCycles = annualDetails?.introductoryPriceCycles ?: 0

                if (monthlyDetails != null)
                    monthlyDetails.takeIf { it.introductoryPriceAmountMicros > 0L && monthlyIntroCycles > 0 }
                        ?.introductoryPriceAmountMicros?.toDouble()

                // The annual intro price in currency units, or null when there is none. Example:
                // 99_990_000 micros becomes 99.99.
                save = annualDetails?.takeIf { it.introductoryPriceAmountMicros > 0L && annualIntroCycles > 0 }
                    ?.let { it.introductoryPriceAmountMicros / 1_000_000.0 }

                monthlyDetails?.priceAmountMicros
                // Example: 149_990_000 micros becomes 149.99; with no annual details the default
                // 149.99 is used.
                annualPriceAmount = annualDetails?.let { it.priceAmountMicros / 1_000_000.0 } ?: 149.99

                // Shows the store-formatted intro price when one applies, otherwise the regular
                // price; with no details it shows the formatted default of 14.99.
                monthlyPrice =
                    monthlyDetails?.let {
                        if (it.introductoryPriceAmountMicros > 0L && monthlyIntroCycles > 0) it.introductoryPrice else it.price
                    } ?: formatPrice(14.99)
                annualPrice =
                    annualDetails?.let {
                        if (it.introductoryPriceAmountMicros > 0L && annualIntroCycles > 0) it.introductoryPrice else it.price
                    } ?: formatPrice(149.99)
            }

            // Card prices come from stored preferences with the same defaults as the store path;
            // no intro offer exists, so the save label is hidden.
            PaymentMethod.CARD -> {
                val monthlyPriceAmount =
                    Prefs.getDouble(
                        Prefs.getPrefs(null),
                        "monthlyBusinessSubscriptionPrice",
                        14.99
                    )
                annualPriceAmount =
                    Prefs.getDouble(
                        Prefs.getPrefs(null),
                        "annualBusinessSubscriptionPrice",
                        149.99
                    )

                monthlyPrice = formatPrice(monthlyPriceAmount)
                annualPrice = formatPrice(annualPriceAmount)

                save = null
            }
        }

        if (save != null) {
            tvSave.text =
                        formatString(R.string.save_d, Iab.discountPercent(save, annualPriceAmount))
                            .removePrefix("!").removeSuffix("!").removeSuffix("\uff01")
        } else {
            // This method only ever hides the label; nothing here makes it visible again.
            tvSave.visibility = View.GONE
        }

        // The button text is HTML: the plan title, a line break, then a smaller "per month" line
        // in the theme's secondary text colour.
        bUpgradeMonthly.text = fromHtml(
            "${getTextResource(R.string.start_monthly_subscription)}<br><font color=\"${
                formatColorHex(
                    getThemeColor(
                        android.R.attr.textColorSecondary,
                        getIconInactiveColor()
                    )
                )              }\"><small>${
                formatString(
                    R.string.s_per_month,
                    monthlyPrice
                )
            }</small></font>"
        )

        val annualStartButtonColor =
            getAccentForegroundOrCustomColor()
        // Sub-line colour: the accent foreground colour when it is dark. Otherwise, if the accent
        // and the background are both dark or both light, the inverse secondary text colour is
        // used (falling back to the foreground colour); if they differ, the normal secondary text
        // colour is used.
        bUpgradeAnnually.text =
            fromHtml(
                "${getTextResource(R.string.start_annual_subscription)}<br><font color=\"${
                    formatColorHex(
                        annualStartButtonColor.let {
                            if (it.isDarkColor) {
                                it
                            } else {
                                val primaryAccentIsDark =
                                    getAccentOrCustomColor().isDarkColor
                                val onBackgroundIsDark = isDarkBackground

                                if (primaryAccentIsDark == onBackgroundIsDark)
                                    getThemeColor(
                                        android.R.attr.textColorSecondaryInverse,
                                        it
                                    )
                                else getThemeColor(
                                    android.R.attr.textColorSecondary,
                                    getIconInactiveColor()
                                )
                            }
                        }
                    )                  }\"><small>${
                        formatString(
                            R.string.s_per_year,
                            annualPrice
                        )
                    }</small></font>"
            )

        // Runs on every price update and replaces the previous skip listener.
        bSkip.setOnClickListener(EditorAnalytics(this, 2))
    }

    // Returns accountSkipped, so it is true only after clearPurchaseState has run.
    fun isSignedIn() = accountSkipped

    // The sku lists come from the "business_monthly" and "business_annual" config keys, with one
    // default sku each. For each plan, the detail whose sku comes earliest in its list wins.
    // Example: list [a, b] with details for b and a selects a. No match leaves the field null.
    fun setDetails(details: List<SkuDetails>) {
        val monthlySkus = getConfigList("business_monthly", listOf("com.dorderio.business.monthly.1"))
        val yearlySkus = getConfigList("business_annual", listOf("com.dorderio.business.yearly.1"))

        // The filter runs first, so indexOf inside the comparator never returns -1.
        monthlyDetails = details
            .asSequence()
            .filter { it.sku in monthlySkus }
            .sortedWith(MonthlySkuComparator(monthlySkus))
            .firstOrNull()
        annualDetails = details
            .asSequence()
            .filter { it.sku in yearlySkus }
            .sortedWith(AnnualSkuComparator(yearlySkus))
            .firstOrNull()

        // Re-renders only when GOOGLE is selected; for other methods the button texts stay as they
        // were.
        paymentMethod.let {
            if (it == PaymentMethod.GOOGLE)
                updatePrices(it)
        }
    }

    fun stopLoading() {

    }

    override fun onPurchaseCancelled() {

    }

    fun onPurchasePending() {

    }

    override fun onBillingUnavailable() {

    }

    fun onProductsLoaded() {

    }

    // Marks purchaseInProgress as true; onStart calls it every time the screen becomes visible.
    fun refreshProducts() {
        offerClosed = true
    }

    override fun onStart() {
        super.onStart()

        refreshProducts()
    }

    // isAccountAction is a constant true, so this is always true.
    override val shouldReturnToMain get() = isAccountAction

    override fun finish() {
        if (isCompanyExpired) {
            // For an expired company, SettingsActivity is started first and super.finish runs
            // inside the callback passed to startScreen; otherwise the screen finishes at once.
            startScreen(AnkoInternals.createIntent(
                this,
                SettingsActivity::class.java,
                arrayOf()
            )) {
                super.finish()
            }
        } else
            super.finish()
    }

    override val purchaseInProgress get() = offerClosed

    // Adds an "industry" entry from the business parent's domain; null when there is no active
    // company or no business parent.
    override val purchaseExtras: Map<String, String>? get() {
        return getActiveCompany()?.businessParent?.let { mapOf("industry" to it.domain) }
    }

    // setResultAndRestart runs for every request code. Request 1122 comes from the isProPlusFlow
    // setter: its result code is forwarded, and the "Use after trial" and "Use after expiry"
    // triggers reopen MainActivity before finishing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        setResultAndRestart(requestCode)

        if (requestCode == 1122) {
            setResult(resultCode)

            if (trigger == "Use after trial" || trigger == "Use after expiry") {
                startScreen(AnkoInternals.createIntent(
                    this,
                    MainActivity::class.java,
                    arrayOf()
                )) {
                    finish()
                }
            } else
                finish()
        }
    }

    // Writes the same field that conflictingPurchase reads.
    fun onPurchaseUpdated(purchase: Purchase?) {
        currentPurchase = purchase
    }

    fun onRetryPurchase() = Unit

    // Delegates to validateReceipt with false as its third argument.
    fun acknowledgePurchase(
        purchase: Purchase,
        details: SkuDetails?,
        isSubscription: Boolean
    ) {
        validateReceipt(purchase, details, false, isSubscription)
    }

    // Only stores the purchase, so it becomes the value of restoredPurchase.
    fun acknowledgePurchase(purchase: Purchase?) {
        pendingPurchase = purchase
    }

    // Changes isMonthlyPlan and therefore the plan suffix used by getSkuBaseName.
    fun setProPlus(proPlus: Boolean) {
        retentionShown = proPlus
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // restoreState runs before super.onCreate, so restored fields are in place before the base
        // class's create logic starts.
        restoreState(savedInstanceState)

        super.onCreate(savedInstanceState)

        // Only on a fresh start, not on recreation: record the seen flag and time, track the open,
        // and handle the notification.
        if (savedInstanceState == null) {
            Prefs.putBoolean(getUserPreferences(), "prefsKeySeenUpgradeScreen", true)
            Prefs.putLong(getUserPreferences(), "prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())

            trackOpen(if (isRetention) "business retention prompt" else "business upgrade")

            // A notification id of 0 is treated as no notification.
            if (intent.hasExtra("item")) {
                val itemId = intent.getIntExtra("item", 0)

                if (itemId != 0) {
                    DownloadProjectService.delayingShare = false

                    // Let the owning service cancel its notification, otherwise cancel it directly
                    with(DownloadProjectService::class.java.name) {
                        // The notification is cancelled directly only when this service is not in
                        // the foreground set and the id is not mapped to it. Otherwise the service
                        // receives a CANCEL_NOTIFICATION intent carrying the id. Each service
                        // block below repeats this check on its own.
                        if (this !in NotificationService.foregroundServices && NotificationService.serviceClassById[itemId] != this)
                            launchSafely(true) {
                                NotificationManagerCompat.from(this@UpgradeBusinessActivity).cancel(itemId)
                            }
                        else
                            startServiceSafely(
                                AnkoInternals.createIntent(
                                    this@UpgradeBusinessActivity,
                                    DownloadProjectService::class.java,
                                    arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to itemId)
                                )
                            )
                    }

                    // Same direct-or-service cancellation, checked for the export service.
                    with(PdfExportService::class.java.name) {
                        if (this !in NotificationService.foregroundServices && NotificationService.serviceClassById[itemId] != this)
                            launchSafely(true) {
                                NotificationManagerCompat.from(this@UpgradeBusinessActivity).cancel(itemId)
                            }
                        else
                            startServiceSafely(
                                AnkoInternals.createIntent(
                                    this@UpgradeBusinessActivity,
                                    PdfExportService::class.java,
                                    arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to itemId)
                                )
                            )
                    }

                    // These three services are checked only in the presentations app.
                    if (isPresentationsApp) {
                        with(PdfConvertService::class.java.name) {
                            if (this !in NotificationService.foregroundServices && NotificationService.serviceClassById[itemId] != this)
                                launchSafely(true) {
                                    NotificationManagerCompat.from(this@UpgradeBusinessActivity).cancel(itemId)
                                }
                            else
                                startServiceSafely(
                                    AnkoInternals.createIntent(
                                        this@UpgradeBusinessActivity,
                                        PdfConvertService::class.java,
                                        arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to itemId)
                                    )
                                )
                        }

                        with(PdfMergeService::class.java.name) {
                            if (this !in NotificationService.foregroundServices && NotificationService.serviceClassById[itemId] != this)
                                launchSafely(true) {
                                    NotificationManagerCompat.from(this@UpgradeBusinessActivity).cancel(itemId)
                                }
                            else
                                startServiceSafely(
                                    AnkoInternals.createIntent(
                                        this@UpgradeBusinessActivity,
                                        PdfMergeService::class.java,
                                        arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to itemId)
                                    )
                                )
                        }

                        with(ConvertToPdfService::class.java.name) {
                            if (this !in NotificationService.foregroundServices && NotificationService.serviceClassById[itemId] != this)
                                launchSafely(true) {
                                    NotificationManagerCompat.from(this@UpgradeBusinessActivity).cancel(itemId)
                                }
                            else
                                startServiceSafely(
                                    AnkoInternals.createIntent(
                                        this@UpgradeBusinessActivity,
                                        ConvertToPdfService::class.java,
                                        arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to itemId)
                                    )
                                )
                        }
                    }

                    // The import service is checked in every app variant.
                    with(PdfImportService::class.java.name) {
                        if (this !in NotificationService.foregroundServices && NotificationService.serviceClassById[itemId] != this)
                            launchSafely(true) {
                                NotificationManagerCompat.from(this@UpgradeBusinessActivity).cancel(itemId)
                            }
                        else
                            startServiceSafely(
                                AnkoInternals.createIntent(
                                    this@UpgradeBusinessActivity,
                                    PdfImportService::class.java,
                                    arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to itemId)
                                )
                            )
                    }
                }
            }
        }
    }

    // Nothing is saved; onSaveInstanceState calls this after super so the interface hook still
    // runs.
    override fun saveState(outState: Bundle?) = Unit

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    override fun onEventMainThread(event: Event) {
        when {
            // Only the instance whose hashCode equals the event value reacts, and other instances
            // ignore it. A payload that is not a PaymentMethod throws ClassCastException. Every
            // other command goes to handleEvent.
            event.command == "cmdExecuteAction" -> {
                if (event.value == hashCode())
                    selectPaymentMethod(event.payload as PaymentMethod)
            }
            else -> handleEvent(event)
        }
    }

    override fun onDestroy() {
        // The connection is ended before super.onDestroy runs.
        billingHelper?.endConnection()

        super.onDestroy()
    }

    // Lists exactly GOOGLE and CARD; getView reuses the dropdown row, so the closed spinner looks
    // like a dropdown row.
    class PaymentMethodAdapter(context: Context) :
        ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            getDropDownView(position, convertView, parent)

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?:
                inflateInto(
                    parent,
                    R.layout.item_spinner_dropdown,
                    false
                )

            // Both getItem and titleRes must be non-null here, or the !! operators throw
            // NullPointerException.
            view.findViewById<TextView>(android.R.id.text1).setText(getItem(position)!!.titleRes!!)
            return view
        }
    }
}
