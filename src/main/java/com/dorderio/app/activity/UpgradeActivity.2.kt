/*
 * Shows the subscription upgrade screen, either as a full scrolling page or as a compact prompt,
 * and starts weekly, monthly or yearly purchases through the SubscriptionIab members it
 * implements. onCreate works out productLine and the preselected billing period ahead of
 * super.onCreate. onCreateFromBundle then wires views and insets and calls updatePricing, which
 * setDetails calls again once store SkuDetails arrive. Scroll changes go to onScrollChanged, which
 * slides the pricing bar, drives the carousels and plays or pauses videos through
 * updateVideoPlayback, using visibleRect and the per-index videoLoading and videoPrepared flags. A
 * main-thread Handler reposts scrollRunnable between onResume and onPause, and finish may send the
 * user to another screen and schedule a worker instead of just closing.
 */
package com.dorderio.app.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.toSku as localizeSku
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import com.dorderio.core.view.Button
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.core.view.NonFocusingVideoView
import com.dorderio.core.view.TextView as CoreTextView
import com.dorderio.presentations.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import com.dorderio.app.R as AppR

/**
 * The overridden vars below hold the billing state that SubscriptionIab reads and writes. The
 * activity registers itself as the scroll listener of its own scroll view, so onScrollChanged runs
 * for every scroll of that view.
 */
open class UpgradeActivity : TourActivity(), SubscriptionIab, ViewTreeObserver.OnScrollChangedListener {
    override var purchaseInProgress = false
    override var billingHelper: BillingHelper? = null
    open var source: String = ""
    override var purchases: List<Purchase>? = null
    open var currencyCode: String? = null
    /**
     * lateinit, so reading either set before something assigns it throws
     * UninitializedPropertyAccessException; nothing shown here assigns them.
     */
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    override var responseCode = 0
    override var errorDetails: Any? = null
    override var restoredPurchase: Purchase? = null
    override var conflictingPurchase: Purchase? = null
    override var ownedSkus: List<String>? = null
    /**
     * Set only through markPurchaseStarted in the shown code, and cancelledFlag only through
     * markCancelled; subclasses may override those markers.
     */
    open var purchaseStarted = false
    open var cancelledFlag = false

    /**
     * Taken from the "PRODUCT_LINE" intent extra in onCreate. The values "pro_plus_weekly",
     * "pro_plus_monthly" and "pro_plus_annual" steer isMonthlyPlan, isReplacingInitialAnnual,
     * isWeeklyPricingShown and the preselected billing period; null leaves those to prefs and
     * interface defaults.
     */
    var productLine: String? = null

    /**
     * Filled by setDetails. Each stays null until store details for that period arrive, and
     * updatePricing then uses the fixed fallback prices and global trial days, while the purchase
     * methods fall back to a SKU from Constants.
     */
    var weeklySkuDetails: SkuDetails? = null
    var monthlySkuDetails: SkuDetails? = null
    var yearlySkuDetails: SkuDetails? = null

    /**
     * The liftOnScrollView of the layout, or null when the layout has none; every use below
     * null-checks it.
     */
    var scrollView: ScrollView? = null

    /**
     * The scrollY seen on the previous onScrollChanged, so the "scrolled to bottom" event is sent
     * only when the position actually moved.
     */
    var lastScrollY = 0

    /**
     * When true, finish closes the screen directly without redirecting. It is reset to false at
     * the start of onCreate and set again by markFinishSkipped.
     */
    var finishSkipped = false

    /**
     * Stops onStop from finishing the annual-plan screen. It survives recreation through the
     * "IGNORE_STOP" key written in onSaveInstanceState.
     */
    var ignoreStop = false

    /** Whether the weekly or monthly option is selected instead of the annual one */
    var alternativeBillingPeriod = false

    /**
     * The JVM getter is renamed. The handler is only assigned in onCreate, so scrollRunnable,
     * onPause and onResume must not run before that.
     */
    @get:JvmName("getMainThreadHandlerValue")
    lateinit var mainThreadHandler: Handler

    /**
     * First padding or margins of inset-tagged children, keyed by the child's hashCode(), so later
     * inset passes start from the layout's own values.
     */
    val viewRects = SparseArray<Rect>()
    /**
     * Both flag arrays are keyed by the trailing number of a video view's id name (vv1 gives 1).
     * SparseBooleanArray.get returns false for a missing key, so an unseen video counts as neither
     * loading nor prepared.
     */
    val videoLoading = SparseBooleanArray()
    val videoPrepared = SparseBooleanArray()
    /**
     * The scroll view's drawing rect in content coordinates, refreshed in onResume and
     * onScrollChanged just before updateVideoPlayback compares video centers against it.
     */
    val visibleRect = Rect()

    /** Moves the pager on every 5 seconds, going back to the first page after the last one */
    val scrollRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!nextPage()) {
                selectPage(0)
            }
            // Reposts itself, so the paging repeats until onPause or a drag in
            // onPageScrollStateChanged removes it from the handler.
            mainThreadHandler.postDelayed(this, 5000L)
        }
    }

    /**
     * Animators that onDestroy cancels, such as the bounce started on the learn-more button.
     */
    val animators = ArrayList<Animator>()

    /**
     * Remembers found views by id for the activity's lifetime. Entries are never removed, and an
     * id that findViewById misses is not stored, so each later lookup of that id searches again.
     */
    private val viewCache = LinkedHashMap<Int, View>()

    override fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /** The skip button of the screen's layout, when it has one. */
    val bSkip: View? get() = findViewCached(AppR.id.bSkip)

    open fun markPurchaseStarted() {
        purchaseStarted = true
    }

    open fun markCancelled() {
        cancelledFlag = true
    }

    open fun markIgnoreStop() {
        ignoreStop = true
    }

    /**
     * Also sets ignoreStop, so a skipped finish is not followed by onStop finishing the screen a
     * second time.
     */
    open fun markFinishSkipped() {
        finishSkipped = true
        ignoreStop = true
    }

    /**
     * Both depend on the layout: they are true on the full page and false on the compact prompt.
     */
    override val hasIncredibleValuePlan: Boolean
        get() = !isCompactUpgrade()

    override fun useImageSpans(): Boolean = !isCompactUpgrade()

    override var isProPlusFlow = false

    /**
     * Fixed to true here; subclasses cannot change it because it is not open.
     */
    override val isSkipDisabled: Boolean
        get() = true

    open val fullScreenPages: Boolean
        get() = true

    open val loopPages: Boolean
        get() = true

    /** Its pages loop on their own every 5 s (scrollRunnable): back leaves the screen rather than stepping them back. */
    override val canExitOnBack: Boolean
        get() = loopPages

    open val requiresSignIn: Boolean
        get() = false

    override val purchaseExtras: Map<String, String>?
        get() = null

    /**
     * Read from the "PROMPT_FLOW" boolean extra, falling back to the interface's default when the
     * extra is missing. For example, an intent with PROMPT_FLOW=false gives false whatever the
     * default is.
     */
    override val hasAnnualPlan: Boolean
        get() = intent.getBooleanExtra("PROMPT_FLOW", super<SubscriptionIab>.hasAnnualPlan)

    /**
     * On the annual-plan screen a known productLine decides on its own: true only for
     * "pro_plus_monthly". Without a productLine, or without an annual plan, the interface's answer
     * is used.
     */
    override fun isMonthlyPlan(): Boolean {
        if (hasAnnualPlan) {
            productLine?.let { return it == "pro_plus_monthly" }
        }
        return super<SubscriptionIab>.isMonthlyPlan()
    }

    /**
     * For example, a user from country XX on the annual-plan screen gives "trial_XX", and an
     * active subscriber gives "retention_XX".
     */
    open val sourceTag: String
        get() = when {
            hasAnnualPlan -> "trial_" + getUserCountry()
            isSubscriptionActive() -> "retention_" + getUserCountry()
            else -> getUserCountry()
        }

    /**
     * The full page is used only when there is neither an annual plan nor an active subscription.
     * isCompactUpgrade and most branches in onCreateFromBundle and updatePricing key off this
     * choice.
     */
    override val layoutRes: Int
        get() = if (!hasAnnualPlan && !isSubscriptionActive()) R.layout.activity_upgrade
        else R.layout.activity_upgrade_prompt

    /** The short prompt form of the screen (its prompt layout) rather than the full scrolling one. */
    fun isCompactUpgrade(): Boolean = layoutRes == R.layout.activity_upgrade_prompt

    /** Whether the screen offers a single plan with one upgrade button */
    val isUpgradeFlow: Boolean
        get() = hasAnnualPlan || isSubscriptionActive() || isProPlusFlow

    /**
     * Looked up with findViewById on every read, not through the cache. It is null when the layout
     * has no sPaymentMethod or when that view is not a Spinner.
     */
    val paymentSpinner: Spinner?
        get() = findViewById<View?>(R.id.sPaymentMethod) as? Spinner

    /**
     * With an annual plan and a productLine, true only for "pro_plus_weekly". With an annual plan
     * but no productLine, the "replaceInitialAnnualWithWeeklySubscription" pref decides. It is
     * false whenever there is no annual plan.
     */
    val isReplacingInitialAnnual: Boolean
        get() {
            if (hasAnnualPlan) {
                productLine?.let { return it == "pro_plus_weekly" }
            }
            return hasAnnualPlan && getPrefs(null).readBoolean("replaceInitialAnnualWithWeeklySubscription")
        }

    /**
     * For example, on the full page with productLine "pro_plus_monthly" this is false, so the
     * alternative option shows the monthly price. In the upgrade flow only isWeeklyPlanAvailable
     * decides.
     */
    val isWeeklyPricingShown: Boolean
        get() = (isUpgradeFlow || productLine != "pro_plus_monthly") && isWeeklyPlanAvailable()

    /**
     * The getter maps the spinner position straight to a PaymentMethod ordinal, with position 0
     * when there is no spinner, so spinner entries must follow the enum's order. The setter does
     * nothing without a spinner; otherwise it moves the selection and re-renders prices.
     */
    override var paymentMethod: PaymentMethod
        get() = if (isProPlusFlow) PaymentMethod.GOOGLE
        else PaymentMethod.values()[paymentSpinner?.selectedItemPosition ?: 0]
        set(value) {
            paymentSpinner?.let {
                it.setSelection(value.ordinal)
                updatePricing(value)
            }
        }

    /**
     * The full page gets six extra tour pages of the same review screen, (0..5) being six
     * iterations; the compact prompt gets none.
     */
    override fun onPagesReset() {
        if (!isCompactUpgrade()) {
            (0..5).forEach { addPageRes(Screen.TOUR_APP_REVIEW, 0) }
        }
    }

    /**
     * These empty hooks, and saveState below, are open or overridden so that subclasses or
     * SubscriptionIab can fill them in.
     */
    open fun onBillingConnected() {}

    open fun clearResult() {}

    open fun stopLoading() {}

    open fun onPurchaseIdle() {}

    override fun saveState(bundle: Bundle?) {}

    /** [price]'s text with [amount] in its place, in the store price's currency layout (a trial's "due today" of 0). */
    private fun formatPriceDueToday(price: String, amount: Double): String = localizePrice(price, amount)

    /** A retention offer (to a subscriber) closes with a close button instead of "skip". GUESS: the retention reason SubscriptionIab reads. */
    private fun isRetentionEligible(): Boolean = isRetention

    /**
     * Passes the purchase on to validateReceipt with its third argument fixed to false.
     */
    open fun acknowledgePurchase(purchase: Purchase, details: SkuDetails?, retainLooking: Boolean) {
        validateReceipt(purchase, details, false, retainLooking)
    }

    /**
     * A selected option is lifted by an animated 16 dp translationZ and a deselected one drops
     * back to 0, so only the chosen card stands out.
     */
    private fun setSelectedWithElevation(view: View, selected: Boolean) {
        view.isSelected = selected
        view.animate().translationZ(if (view.isSelected) dpToPx(16f) else 0f)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)
        // Runs before any view setup, with a null argument.
        checkPendingPurchases(null)

        // Stays null on the compact prompt, which skips every image-sizing step below.
        val ivImage = if (isCompactUpgrade()) null else findViewById<View>(R.id.ivImage) as? ImageView
        // Both locals are captured and changed by the layout and inset callbacks below.
        // imageHeight stays 0 until the image is first laid out, so the inset callback does not
        // resize the image before then.
        var imageHeight = 0
        var bottomInset = 0

        // Space taken below the content by the system bar and the upgrade buttons
        fun getReservedSpace(): Int = bottomInset + (findViewById<View>(R.id.llUpgrade)?.height ?: 0)

        // Null when the layout has no liftOnScrollView, which skips the whole scroll setup that
        // follows.
        scrollView = findViewById<View>(R.id.liftOnScrollView) as? ScrollView

        if (isCompactUpgrade()) {
            ((findViewCached(AppR.id.llOverview) as LinearLayout).parent as View).setInsetsEnabled(false)
        } else {
            val liftOnScrollView = scrollView
            if (liftOnScrollView != null) {
                // Runs once the scroll view is laid out, with the scroll view as receiver. When it
                // already sits more than a screen down, such as after restoring state, with the
                // options in view, the see-pricing bar is moved down by the view height.
                // onScrollChanged treats exactly that translation as the hidden state.
                liftOnScrollView.onLaidOut {
                    if (scrollY > resources.configuration.getScreenSizeDp(false).y) {
                        val upgradeOptions = findViewCached(AppR.id.clUpgradeOptions) as ConstraintLayout?
                        if (scrollY >= getChildAt(0).height - height - (upgradeOptions?.height ?: 0)) {
                            (findViewCached(AppR.id.rlSeePricing) as RelativeLayout?)?.animate()
                                ?.translationY(height.toFloat())
                        }
                    }

                    // resourceId gives 0 when the drawable does not exist, and the image load is
                    // skipped in that case.
                    val shutterstockId = resourceId("upgrade_shutterstock", "drawable")

                    if (shutterstockId != 0) {
                        // Loaded wider than the view, so the carousel has room to scroll: a 1000
                        // px wide scroll view gives a 1200 px image, with 0 as the height
                        // argument.
                        loadResource(shutterstockId).resize((width * 6f / 5f).toInt(), 0)
                            .into(findViewCached(AppR.id.ivShutterstock) as ImageView?)
                    }
                }

                // Removed again in onDestroy; until then every scroll of this view calls
                // onScrollChanged.
                scrollView?.viewTreeObserver?.addOnScrollChangedListener(this)

                // In landscape the image loses its side margins. Its maximum height is half the
                // screen height minus its top margin.
                if (!isProPlusFlow && ivImage != null) {
                    val params = ivImage.layoutParams as ViewGroup.MarginLayoutParams

                    if (isLandscape) {
                        params.leftMargin = 0
                        params.rightMargin = 0
                    }

                    ivImage.maxHeight = resources.configuration.getScreenSizeDp(false).y / 2 - params.topMargin
                }

                // Once laid out, the image is capped at half the height left after the reserved
                // space. For example, 800 available with a 500 image gives a maxHeight of 400.
                ivImage?.onLaidOut {
                    imageHeight = height
                    val availableHeight = resources.configuration.getScreenSizeDp(false).y - getReservedSpace()
                    if (imageHeight > availableHeight / 2) {
                        maxHeight = availableHeight / 2
                    }
                }

                (findViewCached(AppR.id.ivGoogle) as ImageView?)?.onLaidOut {
                    (findViewCached(AppR.id.svGoogle) as NestedScrollView?)?.layoutParams?.height =
                        (height * 5f / 6f).toInt()
                    (findViewCached(AppR.id.svGoogle) as NestedScrollView?)?.requestLayout()
                }
            }
        }

        // The image carousels are scrolled along with the page only
        (findViewCached(AppR.id.hsvShutterstock) as HorizontalScrollView?)?.setOnTouchListener { _, _ -> true }

        (findViewCached(AppR.id.svGoogle) as NestedScrollView?)?.setOnTouchListener { _, _ -> true }

        // In landscape, children tagged center_in_landscape get the short screen side minus 24 dp
        // as their width. For example, an 800 by 400 screen gives 400 minus 24 dp.
        if (isLandscape) {
            val llContent = findViewCached(AppR.id.llContent) as LinearLayout

            for (child in llContent.children) {
                if (child.tag == stringOf(R.string.center_in_landscape)) {
                    val screenSize = resources.configuration.getScreenSizeDp(false)
                    child.layoutParams.width = Math.min(screenSize.x, screenSize.y) - dpToPx(24).toInt()
                }
            }
        }

        // The view that takes the top inset as padding: the parent of llOverview on the compact
        // prompt, llOverview itself on the full page.
        val overview: View = if (isCompactUpgrade()) {
            (findViewCached(AppR.id.llOverview) as LinearLayout).parent as View
        } else {
            findViewCached(AppR.id.llOverview) as LinearLayout
        }

        // The paddings are read once, before any insets arrive, so each inset pass adds to the
        // layout's own values instead of to the previous pass.
        val paddingLeft = overview.paddingLeft
        val paddingRight = overview.paddingRight
        val paddingTop = overview.paddingTop
        val paddingBottom = overview.paddingBottom
        val upgradePaddingBottom = findViewById<View?>(R.id.llUpgrade)?.paddingBottom ?: 0

        onApplyWindowInsets({ view: View, insets: WindowInsetsCompat ->
            bottomInset = insets.systemWindowInsetBottom
            // Only the top inset is added here. The bottom inset goes to llUpgrade and the bottom
            // bars, and the side insets go to tagged children.
            view.setPadding(paddingLeft, paddingTop + insets.systemWindowInsetTop, paddingRight, paddingBottom)

            findViewById<View?>(R.id.llUpgrade)?.let {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, upgradePaddingBottom + bottomInset)
            }

            // Re-caps the image once it has been measured, now minus the top inset. For example,
            // 800 screen, 150 reserved and 50 top inset give a maxHeight of 300, and a negative
            // space clamps to 0.
            if (ivImage != null && imageHeight > 0) {
                ivImage.maxHeight = Math.max(0, resources.configuration.getScreenSizeDp(false).y - getReservedSpace() - insets.systemWindowInsetTop) / 2
            }

            val insetLeft = insets.systemWindowInsetLeft
            val insetRight = insets.systemWindowInsetRight

            (findViewCached(AppR.id.llContent) as LinearLayout?)?.children?.forEach { child ->
                // The first padding or margins of a tagged child are kept in viewRects, so
                // repeated inset passes add the side insets to them instead of stacking.
                if (child.tag == stringOf(R.string.add_navigation_bar_padding)) {
                    val rect = viewRects.get(child.hashCode())
                        ?: Rect(child.paddingLeft, child.paddingTop, child.paddingRight, child.paddingBottom)
                            .also { viewRects.put(child.hashCode(), it) }
                    // Side insets are added to the stored first padding, while top and bottom keep
                    // their stored values.
                    child.setPadding(rect.left + insetLeft, rect.top, rect.right + insetRight, rect.bottom)
                } else if (child.tag == stringOf(R.string.add_navigation_bar_margin)) {
                    (child.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                        val rect = viewRects.get(child.hashCode())
                            ?: Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
                                .also { viewRects.put(child.hashCode(), it) }
                        params.setMargins(rect.left + insetLeft, rect.top, rect.right + insetRight, rect.bottom)
                    }
                }
            }

            // The bottom bars stay clear of the navigation bar.
            (findViewCached(AppR.id.rlSeePricing) as RelativeLayout?)
                ?.setPadding(insetLeft, 0, insetRight, bottomInset)
            // In the PDF flavor the upgrade options keep their layout padding.
            if (!isPdfFlavor)
                (findViewCached(AppR.id.clUpgradeOptions) as ConstraintLayout?)
                    ?.setPadding(insetLeft, 0, insetRight, bottomInset)
        }, overview)

        // A review count from launchData's pricing data, read under a key that depends on the
        // flavor. It is 0 when any level is missing, and then the label keeps its resource text.
        val reviewers = Dorderio.launchData?.optJSONObject("pricing")?.optJSONObject("thousand_reviewers_android")
            ?.optInt(if (isAlternativeFlavor()) reviewKeyAlternative else reviewKeyDefault) ?: 0

        // For example, a count of 120 replaces every "50" in the resource text with "120".
        if (reviewers > 0) {
            (findViewById<View>(R.id.tvReviewed) as? TextView)?.text =
                stringOf(R.string.reviewed_by_50000plus_people).replace("50", reviewers.toString())
        }

        val bUpgrade: View? = findViewById(R.id.bUpgrade)
        // The upgrade button, and the other controls below, are also handed to the holders of
        // upgrade, next to their click wiring here.
        upgrade.button.upgrade.set(bUpgrade)

        // For a retention offer the skip button is hidden and a visible close button that calls
        // finish takes its place.
        if (isRetentionEligible()) {
            bSkip?.visibility = View.GONE

            upgrade.button.skip.set(findViewCached(AppR.id.bClose) as Button?)
            (findViewCached(AppR.id.bClose) as Button).setOnClickListener { finish() }
            (findViewCached(AppR.id.bClose) as Button).visibility = View.VISIBLE

            if (!isCompactUpgrade()) {
                // The full page must contain tvCancel; findViewById is used without a null check
                // here.
                findViewById<View>(R.id.tvCancel).visibility = View.GONE
            }
        } else {
            upgrade.button.skip.set(bSkip)
        }

        // The single-plan layout: the learn-more button scrolls to the pricing, and one upgrade
        // button picks the plan.
        if (isUpgradeFlow) {
            (findViewCached(AppR.id.bLearnMore) as FloatingActionButton?)?.let { learnMore ->
                upgrade.button.learnMore.set(learnMore)
                learnMore.setOnClickListener {
                    // Scrolls by the overview's height, i.e. to just past it, where the pricing
                    // starts.
                    scrollView?.smoothScrollTo(0, (findViewCached(AppR.id.llOverview) as LinearLayout?)?.height ?: 0)
                }
                // Added to animators so that onDestroy can cancel the bounce.
                animators.add(learnMore.startBounce(dpToPx(6f)))
            }

            bUpgrade?.setOnClickListener {
                when {
                    // && binds tighter than ||, so weekly is bought when replacing the initial
                    // annual plan, or when weekly pricing is shown to an active subscriber.
                    // Otherwise monthly or yearly follows isMonthlyPlan.
                    isReplacingInitialAnnual || isWeeklyPricingShown && isSubscriptionActive() -> purchaseWeekly()
                    isMonthlyPlan() -> purchaseMonthly()
                    else -> purchaseYearly()
                }
            }
        } else {
            // Both views must exist in a multi-option layout; findViewById is used without a null
            // check here.
            val bUpgradeMonthly = findViewById<View>(R.id.bUpgradeMonthly)
            val bUpgradeAnnually = findViewById<View>(R.id.bUpgradeAnnually)

            upgrade.dropDown.paymentMethod.set(paymentSpinner)
            upgrade.button.seePricing.set(findViewCached(AppR.id.bSeePricing) as Button?)
            upgrade.button.upgradeMonthly.set(bUpgradeMonthly)
            upgrade.button.upgradeYearly.set(bUpgradeAnnually)

            (findViewCached(AppR.id.bSeePricing) as Button?)?.setOnClickListener {
                // Scrolls by the full content height, which takes the scroll view to its bottom,
                // where the options are.
                scrollView?.let { it.smoothScrollTo(0, it.getChildAt(0).height) }
            }

            // When neither option is a plain Button they act as selectable cards and the upgrade
            // button buys the selected one. Otherwise each option button buys its own period
            // directly.
            if (bUpgradeMonthly !is android.widget.Button && bUpgradeAnnually !is android.widget.Button && bUpgrade != null) {
                // The initial highlight follows alternativeBillingPeriod as onCreate set or
                // restored it.
                setSelectedWithElevation(if (alternativeBillingPeriod) bUpgradeMonthly else bUpgradeAnnually, true)

                bUpgradeMonthly.setOnClickListener {
                    setSelectedWithElevation(it, true)
                    setSelectedWithElevation(bUpgradeAnnually, false)
                    alternativeBillingPeriod = true
                    // The card clicks only change the selection and re-render prices for the
                    // current payment method; nothing is bought until bUpgrade is tapped.
                    updatePricing(paymentMethod)
                }

                bUpgradeAnnually.setOnClickListener {
                    setSelectedWithElevation(it, true)
                    setSelectedWithElevation(bUpgradeMonthly, false)
                    alternativeBillingPeriod = false
                    updatePricing(paymentMethod)
                }

                bUpgrade.setOnClickListener {
                    // The alternative card means weekly when weekly pricing is shown and monthly
                    // otherwise, the same choice updatePricing makes for its texts.
                    if (!alternativeBillingPeriod) purchaseYearly()
                    else if (isWeeklyPricingShown) purchaseWeekly()
                    else purchaseMonthly()
                }
            } else {
                bUpgradeMonthly.setOnClickListener {
                    if (isWeeklyPricingShown) purchaseWeekly() else purchaseMonthly()
                }
                bUpgradeAnnually.setOnClickListener { purchaseYearly() }
            }
        }

        if (!isProPlusFlow) {
            // The compact prompt uses Iab.PaymentAdapter, the full page the two-entry adapter
            // defined below. Either way, positions must match PaymentMethod ordinals for the
            // paymentMethod getter.
            paymentSpinner?.adapter = if (isCompactUpgrade()) Iab.PaymentAdapter(this) else PaymentMethodAdapter(this)

            // The listener consumes every touch by returning true and opens the drop-down itself
            // on finger up, except while the activity is finishing.
            paymentSpinner?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP && !isFinishing) {
                    paymentSpinner?.performClick()
                }
                true
            }
        }

        upgrade.dropDown.paymentMethod.set(paymentSpinner)

        if (App.PINTEREST.isCurrent()) {
            (findViewCached(AppR.id.tvDescription) as CoreTextView?)
                ?.setText(R.string.plan_your_social_media_content_ahead_etc_pinterest)
        }

        (findViewById<View>(R.id.tvUpgradeTitle) as? TextView)?.text = if (isCompactUpgrade()) {
            // The compact title uses the full app name. The full title is padded with spaces and a
            // leading "+" around the format result with an empty argument.
            formatString(R.string.get_s_pro_plus_features, stringOf(R.string.app_name_full))
        } else {
            "  +" + formatString(R.string.get_s_pro_plus, "") + " "
        }

        // Full-page extras: each FAQ card toggles its selected state on tap. The following
        // non-null casts need tvBonusPdf, bRedirectPdf and the other views they name to exist in
        // the full layout.
        if (!isCompactUpgrade()) {
            (findViewCached(AppR.id.cvFaq1) as CardView?)?.setOnClickListener { it.isSelected = !it.isSelected }
            (findViewCached(AppR.id.cvFaq2) as CardView?)?.setOnClickListener { it.isSelected = !it.isSelected }
            (findViewCached(AppR.id.cvFaq3) as CardView?)?.setOnClickListener { it.isSelected = !it.isSelected }
            (findViewCached(AppR.id.cvFaq4) as CardView?)?.setOnClickListener { it.isSelected = !it.isSelected }

            (findViewCached(AppR.id.tvFreeLibrary) as CoreTextView?)?.visibility =
                if (hasFreeLibrary()) View.VISIBLE else View.GONE

            (findViewCached(AppR.id.tvUseOnWeb) as CoreTextView?)?.text =
                stringOf(R.string.yes_youll_be_able_to_access_all_the_dorderio_pro_plus_features_available_on_the_web_etc).toHtml()

            (findViewCached(AppR.id.tvPoweredByShutterstock) as CoreTextView?)?.text =
                stringOf(R.string.powered_by_shutterstock).toHtml(SubscriptionIab.LinkClickHandler(this))

            (findViewCached(AppR.id.tvPoweredByGoogle) as CoreTextView?)?.text =
                stringOf(R.string.powered_by_google_images).toHtml(SubscriptionIab.LinkClickHandler(this))

            (findViewCached(AppR.id.tvBonusPdf) as CoreTextView).visibility = View.VISIBLE
            (findViewCached(AppR.id.bRedirectPdf) as Button).visibility = View.VISIBLE
            (findViewCached(AppR.id.bRedirectPdf) as Button).setOnClickListener { App.PDF_EDITOR.launch(this) }

            // The scheduler bonus is shown only to users without a scheduler.
            if (!hasScheduler()) {
                (findViewCached(AppR.id.tvBonusScheduler) as CoreTextView).visibility = View.VISIBLE
                (findViewCached(AppR.id.bRedirectScheduler) as Button).visibility = View.VISIBLE
                (findViewCached(AppR.id.bRedirectScheduler) as Button).setOnClickListener { App.SCHEDULER.launch(this) }
            }

            if (showsTemplateBonus()) {
                (findViewCached(AppR.id.tvBonusTemplates) as CoreTextView).visibility = View.VISIBLE
                (findViewCached(AppR.id.bRedirectTemplates) as Button).visibility = View.VISIBLE
                (findViewCached(AppR.id.bRedirectTemplates) as Button).setOnClickListener { App.TEMPLATES.launch(this) }
            }

            // The print button shows for the template bonus or when the current micro-app is known
            // to be non-standalone; a null micro-app does not count.
            if (showsTemplateBonus() || currentMicroApp?.isStandalone() == false) {
                (findViewCached(AppR.id.bRedirectPrint) as Button).visibility = View.VISIBLE
                (findViewCached(AppR.id.bRedirectPrint) as Button).setOnClickListener { App.PRINT.launch(this) }
            }

            // Automation users, or a source starting with "Automate" in any case, get the
            // automation wording. A new automation feature shows its own label; otherwise the
            // template bonus is reused with a button that launches automation.
            if (isAutomationEnabledForAndroid() && (isTemplatesUser() || source.startsWith("Automate", ignoreCase = true))) {
                (findViewCached(AppR.id.tvStunningTemplates) as CoreTextView)
                    .setText(R.string.automatically_make_1000s_of_visually_stunning_templates_your_own)

                if (isNewAutomationFeature()) {
                    (findViewCached(AppR.id.tvNewFeatureTemplates) as CoreTextView).visibility = View.VISIBLE
                } else {
                    (findViewCached(AppR.id.tvBonusTemplates) as CoreTextView).visibility = View.VISIBLE
                    (findViewCached(AppR.id.bRedirectTemplates) as Button).visibility = View.VISIBLE
                    (findViewCached(AppR.id.bRedirectTemplates) as Button).setOnClickListener { App.AUTOMATION.launch(this) }
                }
            } else if (isTemplatesUser()) {
                (findViewCached(AppR.id.tvFreeTemplates) as CoreTextView).visibility = View.VISIBLE
            }
        }

        // The first render usually runs before store details arrive, so on GOOGLE it shows the
        // fallback prices until setDetails renders again.
        updatePricing(paymentMethod)
    }

    /**
     * Each price, intro price, intro cycle count and trial length per period is gathered first,
     * from store SkuDetails for GOOGLE and GOOGLE_PAY or from prefs for CARD. The texts are then
     * written either to the single-button views (upgrade flow) or to the per-period option views.
     */
    open fun updatePricing(paymentMethod: PaymentMethod) {
        // The vals are declared without values so that both branches of the when must assign each
        // one; the compiler rejects a branch that misses any.
        val weeklyIntroCycles: Int
        val monthlyIntroCycles: Int
        val annualIntroCycles: Int
        val weeklyIntroPrice: Double?
        val monthlyIntroPrice: Double?
        val annualIntroPrice: Double?
        val weeklyPrice: Double
        val monthlyPrice: Double
        val annualPrice: Double
        val weeklyIntroPriceText: String?
        val monthlyIntroPriceText: String?
        val annualIntroPriceText: String?
        val weeklyPriceText: String
        val monthlyPriceText: String
        val annualPriceText: String
        val weeklyTrial: Int?
        val monthlyTrial: Int?
        val annualTrial: Int?

        when (paymentMethod) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                val weeklyDetails = weeklySkuDetails
                val monthlyDetails = monthlySkuDetails
                val annualDetails = yearlySkuDetails

                // The cycle count is 0 without details, which also blocks the intro amount and
                // intro text below.
                weeklyIntroCycles = weeklyDetails?.introductoryPriceCycles ?: 0
                monthlyIntroCycles = monthlyDetails?.introductoryPriceCycles ?: 0
                annualIntroCycles = annualDetails?.introductoryPriceCycles ?: 0

                // Store amounts are in micros. For example, 1,990,000 gives 1.99. The intro amount
                // is null unless both the amount and the cycle count are positive.
                weeklyIntroPrice = weeklyDetails?.introductoryPriceAmountMicros
                    ?.takeIf { it > 0L && weeklyIntroCycles > 0 }?.let { it / 1E6 }
                monthlyIntroPrice = monthlyDetails?.introductoryPriceAmountMicros
                    ?.takeIf { it > 0L && monthlyIntroCycles > 0 }?.let { it / 1E6 }
                annualIntroPrice = annualDetails?.introductoryPriceAmountMicros
                    ?.takeIf { it > 0L && annualIntroCycles > 0 }?.let { it / 1E6 }

                // Fixed fallback prices are used for any period whose details are missing.
                weeklyPrice = weeklyDetails?.let { it.priceAmountMicros / 1E6 } ?: 4.95
                monthlyPrice = monthlyDetails?.let { it.priceAmountMicros / 1E6 } ?: 12.95
                annualPrice = annualDetails?.let { it.priceAmountMicros / 1E6 } ?: 89.95

                // The intro text is taken under the same conditions as the intro amount, so a
                // shown intro text always has an amount and a cycle count behind it.
                weeklyIntroPriceText = if (weeklyDetails != null && weeklyDetails.introductoryPriceAmountMicros > 0L
                    && weeklyIntroCycles > 0) weeklyDetails.introductoryPrice else null
                monthlyIntroPriceText = if (monthlyDetails != null && monthlyDetails.introductoryPriceAmountMicros > 0L
                    && monthlyIntroCycles > 0) monthlyDetails.introductoryPrice else null
                annualIntroPriceText = if (annualDetails != null && annualDetails.introductoryPriceAmountMicros > 0L
                    && annualIntroCycles > 0) annualDetails.introductoryPrice else null

                weeklyPriceText = weeklyDetails?.price ?: formatPrice(4.95)
                monthlyPriceText = monthlyDetails?.price ?: formatPrice(12.95)
                annualPriceText = annualDetails?.price ?: formatPrice(89.95)

                // With details, the trial comes from the details. Without them, the global trial
                // days for store billing are used, where 0 becomes null.
                weeklyTrial = if (weeklyDetails != null) weeklyDetails.getFreeTrialDays()
                else globalWeeklyFreeTrialDays(false).takeIf { it > 0 }
                monthlyTrial = if (monthlyDetails != null) monthlyDetails.getFreeTrialDays()
                else globalMonthlyFreeTrialDays(false).takeIf { it > 0 }
                annualTrial = if (annualDetails != null) annualDetails.getFreeTrialDays()
                else globalAnnualFreeTrialDays(false).takeIf { it > 0 }
            }
            PaymentMethod.CARD -> {
                // Card prices come from prefs with the same fallbacks. Card payments get no intro
                // offers, and their trials come from the global days for card billing, where 0
                // becomes null.
                weeklyPrice = getPrefs(null).getDouble("weeklySubscriptionPrice", 4.95)
                monthlyPrice = getPrefs(null).getDouble("monthlySubscriptionPrice", 12.95)
                annualPrice = getPrefs(null).getDouble("annualSubscriptionPrice", 89.95)
                weeklyPriceText = formatPrice(weeklyPrice)
                monthlyPriceText = formatPrice(monthlyPrice)
                annualPriceText = formatPrice(annualPrice)
                weeklyTrial = globalWeeklyFreeTrialDays(true).takeIf { it > 0 }
                monthlyTrial = globalMonthlyFreeTrialDays(true).takeIf { it > 0 }
                annualTrial = globalAnnualFreeTrialDays(true).takeIf { it > 0 }
                weeklyIntroPrice = null
                annualIntroPriceText = null
                monthlyIntroPriceText = null
                weeklyIntroCycles = 0
                monthlyIntroCycles = 0
                annualIntroCycles = 0
                weeklyIntroPriceText = null
                monthlyIntroPrice = null
                annualIntroPrice = null
            }
        }

        // For example, 4.95 a week with 4 intro weeks at 0.99 costs 4.95 × 48 + 0.99 × 4 = 241.56
        // a year; without an intro, 4.95 × 52 = 257.40.
        val yearlyCostOfWeekly = if (weeklyIntroPrice != null) {
            weeklyPrice * (52 - weeklyIntroCycles) + weeklyIntroPrice * weeklyIntroCycles
        } else {
            weeklyPrice * 52
        }

        // For example, 12.95 a month with 3 intro months at 6.95 costs 12.95 × 9 + 6.95 × 3 =
        // 137.40 a year.
        val yearlyCostOfMonthly = if (monthlyIntroPrice != null) {
            monthlyPrice * (12 - monthlyIntroCycles) + monthlyIntroPrice * monthlyIntroCycles
        } else {
            monthlyPrice * 12
        }

        val weekly = isWeeklyPricingShown
        val monthly = isMonthlyPlan()
        val replacingAnnual = isReplacingInitialAnnual
        val tvPrice = findViewById<View>(R.id.tvPrice) as? TextView

        if (isUpgradeFlow) {
            // Upgrade-flow layouts must contain bUpgrade and tvTryForFree as TextViews; both casts
            // are unchecked.
            val bUpgrade = findViewById<View>(R.id.bUpgrade) as TextView
            val tvTryForFree = findViewById<View>(R.id.tvTryForFree) as TextView
            // The trial shown is the weekly one when replacing the initial annual plan, and
            // otherwise the monthly or annual one according to isMonthlyPlan.
            val trialDays = if (!replacingAnnual) {
                if (monthly) monthlyTrial else annualTrial
            } else {
                weeklyTrial
            }

            // For active subscribers the button says which plan to switch to on the compact
            // prompt. The savings text goes to tvTryForFree there, and on the full page to the
            // button itself.
            if (isSubscriptionActive() && !isProPlusFlow) {
                val saveLabel: TextView

                if (isCompactUpgrade()) {
                    bUpgrade.setText(
                        if (weekly) R.string.switch_to_weekly_plan
                        else if (monthly) R.string.switch_to_monthly_plan
                        else R.string.switch_to_annual_plan
                    )
                    saveLabel = tvTryForFree
                } else {
                    saveLabel = bUpgrade
                }

                saveLabel.setText(
                    if (weekly) R.string.save_with_weekly_plan
                    else if (monthly) R.string.save_with_monthly_plan
                    else R.string.save_big_with_yearly
                )
            }

            // With a trial, the compact prompt shows its length under the button, while the full
            // page puts "try N days" on the button for non-subscribers only.
            if (trialDays != null) {
                if (isCompactUpgrade()) {
                    tvTryForFree.visibility = View.VISIBLE
                    tvTryForFree.text = pluralString(R.plurals.p_day_free_trial, trialDays)
                } else if (!isSubscriptionActive()) {
                    bUpgrade.text = pluralString(R.plurals.p_try_d_days_for_free, trialDays)
                }
            } else {
                if (isCompactUpgrade()) {
                    // In landscape, a subscriber's compact button without a trial gets layout
                    // weight 2.
                    if (isSubscriptionActive() && !isProPlusFlow && isLandscape) {
                        (bUpgrade.layoutParams as LinearLayout.LayoutParams).weight = 2f
                    }
                } else {
                    tvTryForFree.visibility = View.INVISIBLE
                }

                // launchData's pricing may name a string resource for the no-trial button. A name
                // that fails to resolve is logged and leaves the current text; cancellation is
                // rethrown rather than logged.
                if (hasAnnualPlan) {
                    val cta = Dorderio.launchData?.optJSONObject("pricing")?.let { stringOrNull("cta_no_trial", null, it) }

                    if (cta != null) {
                        try {
                            bUpgrade.setText(resourceId(cta, "string"))
                        } catch (t: Throwable) {
                            if (t is CancellationException) throw t
                            logException(6, t)
                        }
                    }
                }
            }

            if (tvPrice != null) {
                var priceText: String

                // Monthly shows "X per month", prefixed with the intro offer when there is one:
                // "first month" wording for one cycle, a plural form with the cycle count for
                // more.
                if (monthly) {
                    priceText = formatString(R.string.s_per_month, monthlyPriceText)

                    if (monthlyIntroPriceText != null) {
                        priceText = if (monthlyIntroCycles == 1) {
                            formatString(
                                R.string.syntax_s1_then_s2,
                                formatString(R.string.s_for_the_first_month, monthlyIntroPriceText), priceText
                            )
                        } else {
                            formatString(
                                R.string.syntax_s1_then_s2,
                                pluralString(R.plurals.p_s2_per_month_for_d1_months, monthlyIntroCycles, monthlyIntroPriceText),
                                priceText
                            )
                        }
                    }
                } else if (trialDays == null && isSubscriptionActive() && weekly || replacingAnnual) {
                    // Reached when there is no trial, the user subscribes and weekly pricing is
                    // shown, or whenever the initial annual plan is replaced, since && binds
                    // tighter than ||.
                    priceText = formatString(R.string.s_per_week, weeklyPriceText)

                    if (weeklyIntroPriceText != null) {
                        priceText = if (weeklyIntroCycles == 1) {
                            formatString(
                                R.string.syntax_s1_then_s2,
                                formatString(R.string.s_for_the_first_week, weeklyIntroPriceText),
                                formatString(R.string.s_per_week, weeklyPriceText)
                            )
                        } else {
                            formatString(
                                R.string.syntax_s1_then_s2,
                                pluralString(R.plurals.p_s2_per_week_for_d1_weeks, weeklyIntroCycles, weeklyIntroPriceText),
                                formatString(R.string.s_per_week, weeklyPriceText)
                            )
                        }
                    }
                } else {
                    // Everything else shows the annual price, with its intro offer in the same
                    // one-cycle or plural form.
                    priceText = formatString(R.string.s_per_year, annualPriceText)

                    if (annualIntroPriceText != null) {
                        priceText = if (annualIntroCycles == 1) {
                            formatString(
                                R.string.syntax_s1_then_s2,
                                formatString(R.string.s_for_the_first_year, annualIntroPriceText),
                                formatString(R.string.s_per_year, annualPriceText)
                            )
                        } else {
                            formatString(
                                R.string.syntax_s1_then_s2,
                                pluralString(R.plurals.p_s2_per_year_for_d1_years, annualIntroCycles, annualIntroPriceText),
                                formatString(R.string.s_per_year, annualPriceText)
                            )
                        }
                    }
                }

                // With a trial the whole price line becomes the "then …" form, since the first
                // charge comes after the trial.
                tvPrice.text = if (trialDays != null) formatString(R.string.syntax_then_s, priceText) else priceText
            }
        } else {
            val tvPriceAnnuallyIntro = findViewById<View>(R.id.tvPriceAnnuallyIntro) as? TextView
            val tvPriceAnnuallyBase = findViewById<View>(R.id.tvPriceAnnuallyBase) as? TextView
            val tvPriceMonthlyIntro = findViewById<View>(R.id.tvPriceMonthlyIntro) as? TextView
            val tvPriceMonthlyBase = findViewById<View>(R.id.tvPriceMonthlyBase) as? TextView
            // The selected option decides whether there is a trial: annual unless the alternative
            // is selected, and the alternative is weekly when weekly pricing is shown and monthly
            // otherwise.
            val hasTrial = if (!alternativeBillingPeriod) annualTrial != null
            else if (weekly) weeklyTrial != null
            else monthlyTrial != null

            // Without a trial the see-pricing button may take a string resource named in
            // launchData's pricing, falling back to continue_to_pricing. A bad name is logged and
            // the fallback is used.
            if (!hasTrial) {
                (findViewCached(AppR.id.bSeePricing) as Button?)?.let { seePricing ->
                    val cta = Dorderio.launchData?.optJSONObject("pricing")?.let { stringOrNull("cta_see_pricing", null, it) }
                    val ctaId = if (cta != null) {
                        try {
                            resourceId(cta, "string")
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            logException(6, t)
                            null
                        }
                    } else {
                        null
                    }

                    seePricing.setText(ctaId ?: R.string.continue_to_pricing)
                }

                // The savings label is hidden when the alternative is selected and has no trial.
                if (alternativeBillingPeriod) {
                    (findViewCached(AppR.id.tvSave) as CoreTextView?)?.visibility = View.GONE
                }
            }

            // Locale.US.language is "en", so this holds for every English app locale, and all the
            // price and billing lines are kept to one line each.
            if (appLocale().language == Locale.US.language) {
                tvPriceAnnuallyIntro?.setLines(1)
                tvPriceAnnuallyBase?.setLines(1)
                (findViewCached(AppR.id.tvPriceAnnually) as CoreTextView?)?.setLines(1)
                (findViewCached(AppR.id.tvBilledAnnually) as CoreTextView?)?.setLines(1)
                tvPriceMonthlyIntro?.setLines(1)
                tvPriceMonthlyBase?.setLines(1)
                (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView?)?.setLines(1)
                (findViewCached(AppR.id.tvBilledMonthly) as CoreTextView?)?.setLines(1)
            }

            // The selected option's intro text wins over its regular price.
            val selectedPrice = if (!alternativeBillingPeriod) annualIntroPriceText ?: annualPriceText
            else if (weekly) weeklyIntroPriceText ?: weeklyPriceText
            else monthlyIntroPriceText ?: monthlyPriceText

            if (tvPriceAnnuallyIntro != null && tvPriceMonthlyIntro != null) {
                // In a compact landscape layout the price's end is tied to the annual button with
                // a trial and to the monthly one without.
                if (isLandscape && isCompactUpgrade() && tvPrice != null) {
                    val params = tvPrice.layoutParams as ConstraintLayout.LayoutParams
                    params.endToEnd = if (hasTrial) R.id.bUpgradeAnnually else R.id.bUpgradeMonthly
                    tvPrice.layoutParams = params
                }

                (findViewById<View>(R.id.tvPriceAfterTrial) as? TextView)?.let {
                    // The price after the trial is shown only with a trial, and its text is
                    // cleared otherwise.
                    it.visibility = if (hasTrial) View.VISIBLE else View.GONE
                    it.text = if (!hasTrial) null else selectedPrice
                }

                (findViewById<View>(R.id.tvDueAfterTrial) as? TextView)?.let {
                    it.visibility = if (hasTrial) View.VISIBLE else View.GONE
                    // The due date is the trial length from today; a missing trial counts as 0,
                    // which gives today's date.
                    val trialDays = if (!alternativeBillingPeriod) annualTrial else if (weekly) weeklyTrial else monthlyTrial
                    it.text = formatString(R.string.due_s, getDueDate(trialDays ?: 0))
                }
            }

            // With a trial the price line shows the selected price's text with 0 as the amount,
            // i.e. nothing due today.
            tvPrice?.text = if (hasTrial) formatPriceDueToday(selectedPrice, 0.0) else selectedPrice

            // When weekly pricing is shown it takes the monthly option's views, so all of the
            // "Monthly" views below may carry weekly texts.
            if (weekly) {
                if (tvPriceMonthlyIntro != null && tvPriceMonthlyBase != null) {
                    val perWeek = formatString(R.string.s_per_week, weeklyPriceText)
                    // The base line is given the "then" form whenever a trial or an intro comes
                    // first.
                    tvPriceMonthlyBase.text = if (weeklyTrial != null || weeklyIntroPriceText != null) {
                        formatString(R.string.syntax_then_s, perWeek)
                    } else {
                        perWeek
                    }
                    // Without an intro the intro line repeats the base line, and the base line is
                    // then hidden so only one line shows. For example, no intro and no trial give
                    // a single "X per week".
                    tvPriceMonthlyIntro.text = if (weeklyIntroPriceText == null) tvPriceMonthlyBase.text
                    else if (weeklyIntroCycles == 1) formatString(R.string.s_for_the_first_week, weeklyIntroPriceText)
                    else pluralString(R.plurals.p_s2_per_week_for_d1_weeks, weeklyIntroCycles, weeklyIntroPriceText)
                    // Visibility compares the resulting strings, so the base line also disappears
                    // when the intro wording happens to match it.
                    tvPriceMonthlyBase.visibility =
                        if (tvPriceMonthlyBase.textString() != tvPriceMonthlyIntro.textString()) View.VISIBLE else View.GONE

                    // The option heading shows the trial length when there is one, or else the
                    // period name.
                    if (weeklyTrial != null) {
                        (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).text =
                            pluralString(R.plurals.p_day_free_trial, weeklyTrial)
                    } else {
                        (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).setText(R.string.weekly)
                    }
                } else if (weeklyTrial != null) {
                    (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).text = pluralString(
                        if (!isCompactUpgrade()) R.plurals.p_day_free_trial_capitalized else R.plurals.p_start_d_day_free_trial,
                        weeklyTrial
                    )
                } else {
                    (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).setText(R.string.start_now)
                }
            } else if (tvPriceMonthlyIntro != null && tvPriceMonthlyBase != null) {
                // The monthly option follows the weekly logic above, with monthly texts and trial.
                val perMonth = formatString(R.string.s_per_month, monthlyPriceText)
                tvPriceMonthlyBase.text = if (monthlyTrial != null || monthlyIntroPriceText != null) {
                    formatString(R.string.syntax_then_s, perMonth)
                } else {
                    perMonth
                }
                tvPriceMonthlyIntro.text = if (monthlyIntroPriceText == null) tvPriceMonthlyBase.text
                else if (monthlyIntroCycles == 1) formatString(R.string.s_for_the_first_month, monthlyIntroPriceText)
                else pluralString(R.plurals.p_s2_per_month_for_d1_months, monthlyIntroCycles, monthlyIntroPriceText)
                tvPriceMonthlyBase.visibility =
                    if (tvPriceMonthlyBase.textString() != tvPriceMonthlyIntro.textString()) View.VISIBLE else View.GONE

                if (monthlyTrial != null) {
                    (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).text =
                        pluralString(R.plurals.p_day_free_trial, monthlyTrial)
                } else {
                    (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).setText(R.string.monthly)
                }
            } else if (monthlyTrial != null) {
                (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).text = pluralString(
                    if (!isCompactUpgrade()) R.plurals.p_day_free_trial_capitalized else R.plurals.p_start_d_day_free_trial,
                    monthlyTrial
                )
            } else {
                (findViewCached(AppR.id.tvPriceMonthly) as CoreTextView).setText(R.string.start_now)
            }

            // The annual option follows the same intro, base and heading logic with yearly texts
            // and the annual trial.
            if (tvPriceAnnuallyIntro != null && tvPriceAnnuallyBase != null) {
                val perYear = formatString(R.string.s_per_year, annualPriceText)
                tvPriceAnnuallyBase.text = if (annualTrial != null || annualIntroPriceText != null) {
                    formatString(R.string.syntax_then_s, perYear)
                } else {
                    perYear
                }
                tvPriceAnnuallyIntro.text = if (annualIntroPriceText == null) tvPriceAnnuallyBase.text
                else if (annualIntroCycles == 1) formatString(R.string.s_for_the_first_year, annualIntroPriceText)
                else pluralString(R.plurals.p_s2_per_year_for_d1_years, annualIntroCycles, annualIntroPriceText)
                tvPriceAnnuallyBase.visibility =
                    if (tvPriceAnnuallyBase.textString() != tvPriceAnnuallyIntro.textString()) View.VISIBLE else View.GONE

                if (annualTrial != null) {
                    (findViewCached(AppR.id.tvPriceAnnually) as CoreTextView).text =
                        pluralString(R.plurals.p_day_free_trial, annualTrial)
                } else {
                    (findViewCached(AppR.id.tvPriceAnnually) as CoreTextView).setText(R.string.yearly)
                }
            } else if (annualTrial != null) {
                (findViewCached(AppR.id.tvPriceAnnually) as CoreTextView).text = pluralString(
                    if (!isCompactUpgrade()) R.plurals.p_day_free_trial_capitalized else R.plurals.p_start_d_day_free_trial,
                    annualTrial
                )
            } else {
                (findViewCached(AppR.id.tvPriceAnnually) as CoreTextView).setText(R.string.start_now)
            }

            (findViewCached(AppR.id.tvBilledMonthly) as CoreTextView).visibility = View.VISIBLE
            // Made visible again first, because an earlier render may have hidden it in the branch
            // below that sets it to GONE.
            val tvBilledMonthly = findViewCached(AppR.id.tvBilledMonthly) as CoreTextView
            val billedMonthly: String?

            if (tvPriceMonthlyIntro != null && tvPriceMonthlyBase != null) {
                // With intro views, the billing line names the trial period and its start date
                // without the year. When only the annual option has a trial it says there is no
                // free trial, and with no trials at all the line is hidden and cleared.
                billedMonthly = if (weekly && weeklyTrial != null) {
                    formatString(R.string.s1_starting_s2, stringOf(R.string.weekly), getDueDateWithoutYear(weeklyTrial))
                } else if (monthlyTrial != null) {
                    formatString(R.string.s1_starting_s2, stringOf(R.string.monthly), getDueDateWithoutYear(monthlyTrial))
                } else if (annualTrial != null) {
                    stringOf(R.string.no_free_trial)
                } else {
                    (findViewCached(AppR.id.tvBilledMonthly) as CoreTextView).visibility = View.GONE
                    null
                }
            } else if (weekly) {
                // Without intro views the full weekly price line is built here. The "no free
                // trial" wording is used when the annual option has a trial, to contrast with it.
                var text = formatString(
                    if (annualTrial == null) R.string.s_per_week else R.string.s_per_week_no_free_trial, weeklyPriceText
                )

                if (weeklyIntroPriceText != null) {
                    text = if (weeklyIntroCycles == 1) {
                        formatString(
                            R.string.syntax_s1_then_s2,
                            formatString(R.string.s_for_the_first_week, weeklyIntroPriceText), text
                        )
                    } else {
                        formatString(
                            R.string.syntax_s1_then_s2,
                            pluralString(R.plurals.p_s2_per_week_for_d1_weeks, weeklyIntroCycles, weeklyIntroPriceText), text
                        )
                    }
                }

                // The "then" form is added last, so it wraps the intro wording as well.
                if (weeklyTrial != null) {
                    text = formatString(R.string.syntax_then_s, text)
                }

                billedMonthly = text
            } else {
                // The monthly form of the same price line, contrasted with the annual trial in the
                // same way.
                var text = formatString(
                    if (annualTrial == null) R.string.s_per_month else R.string.s_per_month_no_free_trial, monthlyPriceText
                )

                if (monthlyIntroPriceText != null) {
                    text = if (monthlyIntroCycles == 1) {
                        formatString(
                            R.string.syntax_s1_then_s2,
                            formatString(R.string.s_for_the_first_month, monthlyIntroPriceText), text
                        )
                    } else {
                        formatString(
                            R.string.syntax_s1_then_s2,
                            pluralString(R.plurals.p_s2_per_month_for_d1_months, monthlyIntroCycles, monthlyIntroPriceText), text
                        )
                    }
                }

                if (monthlyTrial != null) {
                    text = formatString(R.string.syntax_then_s, text)
                }

                billedMonthly = text
            }

            // A null text empties the line in the branch that also hides it.
            tvBilledMonthly.text = billedMonthly

            (findViewCached(AppR.id.tvBilledAnnually) as CoreTextView).visibility = View.VISIBLE
            // Read through the cache again after being made visible, just as tvBilledMonthly
            // above.
            val tvBilledAnnually = findViewCached(AppR.id.tvBilledAnnually) as CoreTextView
            val billedAnnually: String?

            if (tvPriceAnnuallyIntro != null && tvPriceAnnuallyBase != null) {
                // With intro views the annual line shows its trial start date. It says there is no
                // free trial when only the alternative (weekly when shown, else monthly) has one,
                // and is hidden otherwise.
                billedAnnually = if (annualTrial != null) {
                    formatString(R.string.s1_starting_s2, stringOf(R.string.yearly), getDueDateWithoutYear(annualTrial))
                } else if (if (weekly) weeklyTrial != null else monthlyTrial != null) {
                    stringOf(R.string.no_free_trial)
                } else {
                    (findViewCached(AppR.id.tvBilledAnnually) as CoreTextView).visibility = View.GONE
                    null
                }
            } else {
                // Without intro views the annual price uses the "no free trial" wording when the
                // alternative option has a trial.
                var text = formatString(
                    if (if (weekly) weeklyTrial == null else monthlyTrial == null) R.string.s_per_year
                    else R.string.s_per_year_no_free_trial,
                    annualPriceText
                )

                if (annualIntroPriceText != null) {
                    text = if (annualIntroCycles == 1) {
                        formatString(
                            R.string.syntax_s1_then_s2,
                            formatString(R.string.s_for_the_first_year, annualIntroPriceText),
                            formatString(R.string.s_per_year, annualPriceText)
                        )
                    } else {
                        formatString(
                            R.string.syntax_s1_then_s2,
                            pluralString(R.plurals.p_s2_per_year_for_d1_years, annualIntroCycles, annualIntroPriceText),
                            formatString(R.string.s_per_year, annualPriceText)
                        )
                    }
                }

                // The "then" form follows the annual trial only, whatever the alternative has.
                billedAnnually = if (annualTrial != null) formatString(R.string.syntax_then_s, text) else text
            }

            tvBilledAnnually.text = billedAnnually

            // Savings compare the annual price (its intro amount when there is one) with a year of
            // the alternative, using the yearly costs worked out above.
            val savings = if (weekly) {
                Iab.percentSaved(annualIntroPrice ?: annualPrice, yearlyCostOfWeekly)
            } else {
                Iab.percentSaved(annualIntroPrice ?: annualPrice, yearlyCostOfMonthly)
            }

            (findViewCached(AppR.id.tvBestValue) as CoreTextView).text = formatString(R.string.best_value_save_d, savings)
            (findViewCached(AppR.id.tvSave) as CoreTextView).text = formatString(R.string.save_d, savings)
        }
    }

    /**
     * Shown loading on the full page forces each of the three videos through updateVideoPlayback;
     * any failure is logged, and cancellation is rethrown.
     */
    override fun setLoading(show: Boolean) {
        super<SubscriptionIab>.setLoading(show)

        if (show && !isCompactUpgrade()) {
            try {
                updateVideoPlayback(findViewCached(AppR.id.vv1) as NonFocusingVideoView?, true)
                updateVideoPlayback(findViewCached(AppR.id.vv2) as NonFocusingVideoView?, true)
                updateVideoPlayback(findViewCached(AppR.id.vv3) as NonFocusingVideoView?, true)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(5, t)
            }
        }
    }

    /** Plays the video while its center is within the visible part of the page and pauses it otherwise */
    fun updateVideoPlayback(view: VideoView?, force: Boolean) {
        // Null views, such as on the compact prompt, are ignored.
        if (view == null) return

        val index: Int

        try {
            // The index comes from the digits that end the view id's entry name, e.g. vv2 gives 2.
            // `!!` throws when there are none, and that is logged before returning.
            index = view.resources.getResourceEntryName(view.id).trailingInt()!!
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
            return
        }

        try {
            // A forced call with a remote URL configured for this index pauses the video and
            // clears its listeners and both flags, so the next visible check loads it again from
            // scratch.
            if (force) {
                val url = Dorderio.launchData?.optJSONObject("pricing")?.let {
                    stringOrNull("upgrade_video_" + index + "_url", null, it)
                }

                if (url != null) {
                    if (view.isPlaying) {
                        view.pause()
                    }
                    view.setOnPreparedListener(null)
                    view.setOnErrorListener(null)
                    view.setOnCompletionListener(null)
                    videoLoading.put(index, false)
                    videoPrepared.put(index, false)
                }
            }

            // While a load is in progress nothing is done here; the prepared listener calls back
            // once the load ends.
            if (!videoLoading.get(index)) {
                var top = 0
                var child: View = view

                // Adds up tops up to the scroll view to get the video's position in scroll-content
                // coordinates, the same frame as visibleRect. A video outside the scroll view
                // reaches the root, whose parent is no View, and the cast fails into the catch
                // below.
                while (child != scrollView) {
                    top += child.top
                    child = child.parent as View
                }

                // For example, top 1200 and height 400 put the center at 1400, which counts as
                // visible for a visibleRect spanning 1000 to 1800.
                val center = top + view.height / 2
                val visible = visibleRect.top < center && center < visibleRect.bottom

                // Only a mismatch between visibility and playback leads to action: a hidden video
                // pauses, and a prepared visible one resumes.
                if (visible != view.isPlaying) {
                    if (!visible) {
                        view.pause()
                        return
                    }

                    if (videoPrepared.get(index)) {
                        view.start()
                        return
                    }

                    // Marked as loading before the source is set, so the scroll events that follow
                    // do not start a second load of the same video.
                    videoLoading.put(index, true)

                    // Once prepared, the video is muted, the flags flip, and visibility is checked
                    // again, because the user may have scrolled away during loading.
                    view.setOnPreparedListener { player ->
                        player.setVolume(0f, 0f)
                        videoPrepared.put(index, true)
                        videoLoading.put(index, false)
                        updateVideoPlayback(view, false)
                    }

                    // Returning true marks the error as handled for the VideoView. videoLoading
                    // stays set, so this video is not reloaded until resetVideo or a forced call
                    // clears the flag.
                    view.setOnErrorListener { _, _, _ ->
                        videoPrepared.put(index, false)
                        true
                    }

                    // On completion the visibility check runs again; a prepared, still visible
                    // video starts over, so it loops while on screen.
                    view.setOnCompletionListener { updateVideoPlayback(view, false) }

                    // For example, index 2 gives "upgrade_2". Only video 1 gets the "_automation"
                    // suffix, and only under the same automation check as the template texts.
                    val videoName = "upgrade_" + index + if (index == 1 && isAutomationEnabledForAndroid()
                        && (isTemplatesUser() || source.startsWith("Automate", ignoreCase = true))) "_automation" else ""

                    // A URL in launchData's pricing for this name wins over the bundled raw
                    // resource.
                    val videoUrl = Dorderio.launchData?.optJSONObject("pricing")?.let {
                        stringOrNull("video_url_$videoName", null, it)
                    }

                    if (videoUrl != null) {
                        view.setVideoPath(videoUrl)
                    } else {
                        val videoId = resourceId(videoName, "raw")
                        view.setVideoURI(("android.resource://" + appPackageName + "/" + videoId).asUri())
                    }

                    // start is called right after setting the source; the prepared listener above
                    // then sets the flags.
                    view.start()
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
        }
    }

    /**
     * Stops the video and clears both flags, so the next visible check loads it from the start.
     * onPause calls this for all three videos.
     */
    fun resetVideo(view: NonFocusingVideoView?) {
        (view as? VideoView)?.let { video ->
            try {
                video.stopPlayback()
                val index = video.resources.getResourceEntryName(video.id).trailingInt()!!
                videoPrepared.put(index, false)
                videoLoading.put(index, false)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(6, t)
            }
        }
    }

    fun purchaseYearly() {
        // Without store details, the first Constants SKU containing ".yearly." is used; first
        // throws if there is none. The monthly and weekly versions below work the same way.
        val sku = yearlySkuDetails?.sku ?: Constants.subscriptionSkus().first { it.contains(".yearly.") }
        openItem(sku)
    }

    fun purchaseMonthly() {
        val sku = monthlySkuDetails?.sku ?: Constants.subscriptionSkus().first { it.contains(".monthly.") }
        openItem(sku)
    }

    fun purchaseWeekly() {
        val sku = weeklySkuDetails?.sku ?: Constants.subscriptionSkus().first { it.contains(".weekly.") }
        openItem(sku)
    }

    /**
     * Outside the pro-plus flow the limited offer is refreshed on every finish.
     */
    override fun finish() {
        if (!isProPlusFlow) {
            LimitedOffer.refresh()
        }

        // A redirect happens only for an annual-plan screen opened without a PROMPT_FLOW extra,
        // since hasAnnualPlan reads the same extra, or in the pro-plus flow, and never after
        // markFinishSkipped.
        if ((hasAnnualPlan && !intent.getBooleanExtra("PROMPT_FLOW", false) || isProPlusFlow) && !finishSkipped) {
            if (!isSignedIn() && !hasGuestAccess()) {
                // A user who is neither signed in nor a guest goes to the landing screen.
                // super.finish is passed to startScreen to run after it, rather than being called
                // here.
                startScreen(Intent(this, LandingActivity::class.java)) { super.finish() }
            } else {
                // Read before the flag may be cleared below, so the main screen still receives the
                // old value.
                val isNew = userPrefs().readBoolean("prefsKeyNew")

                startScreen(
                    Intent(this, MainActivity::class.java)
                        .putExtra("prefsKeyNew", isNew)
                        .putExtra("argSkipWhatsNew", shouldSkipWhatsNew())
                ) { super.finish() }

                // && binds tighter than ||: the new-user flag is cleared for a new user who either
                // has not completed setup on the full page, is on the alternative flavor, or has
                // skip-setup set.
                if ((!hasCompletedSetup() && !isCompactUpgrade() || isAlternativeFlavor()
                        || getPrefs(null).readBoolean("prefsKeySkipSetup")) && isNew) {
                    userPrefs().putBoolean("prefsKeyNew", false)
                }
            }

            // A user who is not pro leaving the offer is tracked. On the annual-plan screen a
            // notification worker is queued 5 seconds later, and KEEP leaves an already queued
            // worker of that name in place.
            if (!isPro()) {
                Analytics.track("Skipped " + if (hasAnnualPlan) "offer" else "trial", true, true)

                if (hasAnnualPlan) {
                    WorkManager.getInstance(this)
                        .beginUniqueWork(
                            "FreeVersionNotificationWorker", ExistingWorkPolicy.KEEP,
                            OneTimeWorkRequest.Builder(FreeVersionNotificationWorker::class.java)
                                .setInitialDelay(5L, TimeUnit.SECONDS).build()
                        )
                        .enqueue()
                }
            }
        } else {
            super.finish()
        }
    }

    open fun setDetails(details: List<SkuDetails>) {
        // Each period's candidate SKUs come from skusFor with a single default, localized through
        // toSku.
        val weeklySkus = skusFor("pro_plus_weekly", listOf("com.dorderio.pro.weekly.1")).map { it.localizeSku() }
        val monthlySkus = skusFor("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2")).map { it.localizeSku() }
        val annualSkus = skusFor("pro_plus_annual", listOf("com.dorderio.pro.yearly.2")).map { it.localizeSku() }

        // Of the returned details, the one whose SKU comes earliest in the candidate list wins.
        // For example, candidates [a, b] with details for b and a pick a, and no match leaves
        // null.
        weeklySkuDetails = details.asSequence().filter { it.sku in weeklySkus }
            .sortedBy { weeklySkus.indexOf(it.sku) }.firstOrNull()
        monthlySkuDetails = details.asSequence().filter { it.sku in monthlySkus }
            .sortedBy { monthlySkus.indexOf(it.sku) }.firstOrNull()
        yearlySkuDetails = details.asSequence().filter { it.sku in annualSkus }
            .sortedBy { annualSkus.indexOf(it.sku) }.firstOrNull()

        val selectedPaymentMethod = paymentMethod

        // Only GOOGLE triggers a re-render here. CARD prices come from prefs and do not change,
        // and GOOGLE_PAY waits for the next updatePricing call.
        if (selectedPaymentMethod == PaymentMethod.GOOGLE) {
            updatePricing(selectedPaymentMethod)
        }
    }

    override fun setToolbarElevation(elevated: Boolean) {
        super.setToolbarElevation(elevated)

        // The content loses its elevation when the toolbar is not elevated in portrait or in the
        // pro-plus flow, and otherwise sits 4 dp up.
        scrollView?.getChildAt(0)?.elevation =
            if (!elevated && (!isLandscape || isProPlusFlow)) 0f else dpToPx(4f)
    }

    /**
     * Matches a product by the SKU prefix before its last dot, e.g. "com.dorderio.pro.weekly", so
     * any numbered SKU of the same period resolves to the stored details.
     */
    open fun getSkuDetailsFor(product: String): SkuDetails? =
        if (product.startsWith("com.dorderio.pro.weekly.1".substringBeforeLast('.', "com.dorderio.pro.weekly.1"))) weeklySkuDetails
        else if (product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.', "com.dorderio.pro.monthly.2"))) monthlySkuDetails
        else if (product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.', "com.dorderio.pro.yearly.2"))) yearlySkuDetails
        else null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after the superclass has handled the result.
        setResultAndRestart(requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These fields are assigned ahead of super.onCreate, so anything that call runs already
        // sees the product line and the selected period.
        finishSkipped = false
        ignoreStop = savedInstanceState != null && savedInstanceState.getBoolean("IGNORE_STOP")
        productLine = intent.getStringExtra("PRODUCT_LINE")

        // On restore the saved flag decides whether to preselect; on a fresh start, any layout
        // that is not an upgrade flow does. A known productLine then overrides, otherwise the pref
        // decides. For example, a restored true flag with "pro_plus_annual" still gives false.
        alternativeBillingPeriod = if (if (savedInstanceState != null) savedInstanceState.getBoolean("ALTERNATIVE_SELECTED") else !isUpgradeFlow) {
            when (productLine) {
                "pro_plus_weekly", "pro_plus_monthly" -> true
                "pro_plus_annual" -> false
                else -> getPrefs(null).readBoolean("preselectAlternativeBillingPeriod")
            }
        } else {
            false
        }

        restoreState(savedInstanceState)
        super.onCreate(savedInstanceState)

        log("Tapped premium content while not premium: $source")

        // The extra is removed once used, so the session is started only once for this intent.
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")
            Config.sessionHandler?.startSession(this, autoEnter = intent.getBooleanExtra("argAutoEnter", false))
        }

        // Created after super.onCreate; only onResume and later callbacks post to it.
        mainThreadHandler = Handler(Looper.getMainLooper())

        if ((hasAnnualPlan || isProPlusFlow) && !isSignedIn()) {
            getPrefs(null).putBoolean("prefsKeyShowedUpgradeToGuest", true)
        }

        // Prefs and tracking run on the first creation only, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            userPrefs().putBoolean("prefsKeySeenUpgradeScreen", true)
            userPrefs().writeLong("prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())

            trackUpgradeScreen(
                if (hasAnnualPlan) "trial prompt"
                else if (isSubscriptionActive()) "retention prompt"
                else "upgrade"
            )

            if (!isCompactUpgrade()) {
                trackUpgradeScreen("upgrade scrollable")
                showScreen(Screen.BUSINESS_LOGOS, R.id.businessContainer)
            }

            // A nonzero item id cancels that item's notifications from the download and export
            // services, and also from the PDF services when this build has them.
            if (intent.hasExtra("item")) {
                val item = intent.getIntExtra("item", 0)

                if (item != 0) {
                    DownloadProjectService.delayingShare = false
                    NotificationService.cancelNotification<DownloadProjectService>(this, item)
                    NotificationService.cancelNotification<PdfExportService>(this, item)

                    if (hasPdfConversion()) {
                        NotificationService.cancelNotification<PdfConvertService>(this, item)
                        NotificationService.cancelNotification<PdfMergeService>(this, item)
                        NotificationService.cancelNotification<ConvertToPdfService>(this, item)
                    }

                    if (hasPdfImport()) {
                        NotificationService.cancelNotification<PdfImportService>(this, item)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The listener is removed and billing disconnected before super.onDestroy; the animators
        // are cancelled after it.
        scrollView?.viewTreeObserver?.removeOnScrollChangedListener(this)
        billingHelper?.endConnection()
        super.onDestroy()

        for (animator in animators) {
            animator.cancel()
        }
    }

    override fun onEventMainThread(event: Event) {
        // Only a cmdExecuteAction aimed at this instance, matched by hashCode, is applied; it sets
        // the payment method, which re-renders prices. Every other command goes to handleEvent.
        if (event.command == "cmdExecuteAction") {
            if (event.id == hashCode()) {
                paymentMethod = event.obj as PaymentMethod
            }
        } else {
            handleEvent(event)
        }
    }

    override fun onPageScrollStateChanged(i: Int) {
        // 1 is the dragging state
        if (i == 1) {
            // Dragging stops the auto paging until onResume posts scrollRunnable again.
            mainThreadHandler.removeCallbacks(scrollRunnable)
        }
    }

    override fun onPause() {
        // Paging stops and all three videos are reset, so they load again when the screen returns.
        mainThreadHandler.removeCallbacks(scrollRunnable)
        resetVideo(findViewCached(AppR.id.vv1) as NonFocusingVideoView?)
        resetVideo(findViewCached(AppR.id.vv2) as NonFocusingVideoView?)
        resetVideo(findViewCached(AppR.id.vv3) as NonFocusingVideoView?)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Auto paging starts 5 seconds after resume, and only when there is more than one page.
        if (pages.size > 1) {
            mainThreadHandler.postDelayed(scrollRunnable, 5000L)
        }

        val view = scrollView

        // Videos are only checked once the page is scrolled, matching onScrollChanged.
        if (view != null && view.scrollY > 0 && !isCompactUpgrade()) {
            view.getDrawingRect(visibleRect)
            updateVideoPlayback(findViewCached(AppR.id.vv1) as NonFocusingVideoView?, false)
            updateVideoPlayback(findViewCached(AppR.id.vv2) as NonFocusingVideoView?, false)
            updateVideoPlayback(findViewCached(AppR.id.vv3) as NonFocusingVideoView?, false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
        outState.putBoolean("IGNORE_STOP", ignoreStop)
        // Read back in onCreate to decide the preselected option after recreation.
        outState.putBoolean("ALTERNATIVE_SELECTED", alternativeBillingPeriod)
    }

    override fun onScrollChanged() {
        // Runs for every scroll of the scroll view.
        val view = scrollView ?: return
        val scrollY = view.scrollY
        val height = view.height
        val content = view.getChildAt(0)
        val upgradeOptions = findViewCached(AppR.id.clUpgradeOptions) as ConstraintLayout?
        val seePricing = findViewCached(AppR.id.rlSeePricing) as RelativeLayout?

        // The floating "see pricing" bar slides away once the upgrade options are in view
        if (upgradeOptions != null && seePricing != null) {
            // The bar shows above a threshold and hides below it. For example, content 5000, view
            // 1000 and options 600 give a threshold of 3400.
            if (scrollY < content.height - height - upgradeOptions.height) {
                // The bar's state is kept in translationY: exactly the view height means hidden
                // and 0 means shown. Nudging it by 1 px before animating marks it as moving, so
                // further scroll events do not restart the animation.
                if (seePricing.translationY == height.toFloat()) {
                    seePricing.translationY = height - 1f
                    seePricing.animate().translationY(0f)
                }
            } else if (seePricing.translationY == 0f) {
                seePricing.translationY = 1f
                seePricing.animate().translationY(height.toFloat())
            }
        }

        if (!isCompactUpgrade()) {
            val learnMore = findViewCached(AppR.id.bLearnMore) as FloatingActionButton?
            val overview = findViewCached(AppR.id.llOverview) as LinearLayout?

            if (learnMore != null && learnMore.isEnabled && overview != null && isUpgradeFlow && scrollY >= overview.height) {
                // The learn-more button hides once the overview has scrolled by, which is tracked
                // once, and it is enabled again only back at the very top.
                learnMore.isEnabled = false
                learnMore.hide()
                Analytics.trackEvent("Upgrade scrolled partially", mapOf("reason" to source))
            } else if (learnMore != null && !learnMore.isEnabled && scrollY == 0) {
                learnMore.isEnabled = true
                learnMore.show()
            }

            // Fires when the content's bottom meets the viewport's bottom, and only if the
            // position changed since the last call.
            if (scrollY != lastScrollY && content.bottom - height - scrollY == 0) {
                Analytics.trackEvent("Upgrade scrolled to bottom", mapOf("reason" to source))
            }
        }

        (findViewCached(AppR.id.hsvShutterstock) as HorizontalScrollView?)?.let { carousel ->
            val scrollRange = carousel.getChildAt(0).width.toFloat() - carousel.width
            // Progress runs from 0 when the carousel's top enters at the bottom of the view to 1
            // when its bottom leaves at the top. For example, view 1000 with the carousel at 2000,
            // 200 tall, gives 0 at scrollY 1000 and 1 at 2200.
            val progress = (scrollY + height - carousel.top - (carousel.parent as View).top
                - (carousel.parent.parent as View).top) / (height.toFloat() + carousel.height)

            // Outside that range the carousel keeps its last position.
            if (progress in 0f..1f) {
                carousel.scrollTo((scrollRange * progress).toInt(), 0)
            }
        }

        (findViewCached(AppR.id.svGoogle) as NestedScrollView?)?.let { carousel ->
            val carouselHeight = carousel.height.toFloat()
            // The vertical carousel follows the same progress, with one more ancestor's top in the
            // sum, eased through AccelerateDecelerateInterpolator.
            val scrollRange = carousel.getChildAt(0).height - carouselHeight
            val progress = (scrollY + height - carousel.top - (carousel.parent as View).top
                - (carousel.parent.parent as View).top - (carousel.parent.parent.parent as View).top) / (height + carouselHeight)

            if (progress in 0f..1f) {
                carousel.scrollTo(0, (AccelerateDecelerateInterpolator().getInterpolation(progress) * scrollRange).toInt())
            }
        }

        // The visible rect is refreshed before the videos compare their centers against it.
        if (scrollY > 0 && !isCompactUpgrade()) {
            view.getDrawingRect(visibleRect)
            updateVideoPlayback(findViewCached(AppR.id.vv1) as NonFocusingVideoView?, false)
            updateVideoPlayback(findViewCached(AppR.id.vv2) as NonFocusingVideoView?, false)
            updateVideoPlayback(findViewCached(AppR.id.vv3) as NonFocusingVideoView?, false)
        }

        lastScrollY = scrollY
    }

    override fun onStart() {
        super.onStart()
        // Purchases are refreshed each time the screen becomes visible.
        refreshPurchases()
    }

    override fun onStop() {
        super.onStop()

        // The annual-plan screen finishes itself when stopped, unless ignoreStop is set, it is
        // already finishing, or it is only being recreated. It also needs either no pending order
        // ids or the app no longer in the foreground.
        if (hasAnnualPlan && !ignoreStop && !isFinishing && !isChangingConfigurations
            && (userPrefs().readStringSet("prefsKeyPendingOrderIds").isEmpty() || !isInForeground())) {
            finish()
        }
    }

    /**
     * Offers two entries whose positions match the paymentMethod getter's ordinal lookup: GOOGLE
     * at 0 and CARD at 1.
     */
    class PaymentMethodAdapter(context: Context) :
        ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)) {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when one is given; otherwise a drop-down row is inflated.
            val view = convertView ?: parent.inflate(R.layout.item_spinner_dropdown, false)
            // Both the item and its title are asserted non-null.
            view.findViewById<TextView>(android.R.id.text1).setText(getItem(position)!!.title!!)
            return view
        }

        /**
         * The closed spinner shows the same row as its drop-down.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            getDropDownView(position, convertView, parent)
    }

    companion object {
        /**
         * For example, with a trial of 7 days it gives the date 7 days from today, in the app
         * locale's long format.
         */
        fun getDueDate(trialDays: Int): String =
            DateFormat.getDateInstance(DateFormat.LONG, appLocale())
                .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, trialDays) }.time)

        fun getDueDateWithoutYear(trialDays: Int): String {
            // Casting to SimpleDateFormat assumes the platform returns one; a pattern that cannot
            // be changed is logged and the year is kept.
            val dateFormat = DateFormat.getDateInstance(DateFormat.LONG, appLocale()) as SimpleDateFormat

            try {
                dateFormat.applyPattern(removeYear(dateFormat.toPattern()))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(6, t)
            }

            return dateFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, trialDays) }.time)
        }

        /** Removes the year and the separators around it from a date pattern, skipping quoted text */
        fun removeYear(pattern: String): String {
            // Finds the first y or Y outside quoted text. A quote skips ahead to the closing
            // quote, and the step after the loop moves past it.
            var start = 0

            while (start < pattern.length && pattern[start] != 'y' && pattern[start] != 'Y') {
                if (pattern[start] == '\'') {
                    do {
                        start++
                    } while (start < pattern.length && pattern[start] != '\'')
                }
                start++
            }

            // A pattern without a year is returned unchanged.
            if (start >= pattern.length) return pattern

            var end = start
            // Month and day letters are the default stop points when scanning back for the start
            // of the cut.
            var separators = "Md"

            // end moves forward from the year until a month or day letter, skipping quoted text,
            // so any separators after the year are cut with it.
            while (end < pattern.length && !"Md".contains(pattern[end])) {
                val next = end + 1

                if (next < pattern.length && pattern[next] == '\'') {
                    end += 2
                    while (end < pattern.length && pattern[end] != '\'') end++
                    continue
                }

                end = next
            }

            // When the year is followed by a month or day part, the backward scan also stops at
            // the extra separator characters listed here.
            if (end != pattern.length) {
                separators = "Md,\u060c\u3001\uff0c"
            }

            // start moves back to just after the previous stop character, skipping quoted text, or
            // to -1 at the pattern's start.
            while (start >= 0 && !separators.contains(pattern[start])) {
                val previous = start - 1

                if (previous >= 0 && pattern[previous] == '\'') {
                    start -= 2
                    while (start >= 0 && pattern[start] != '\'') start--
                    continue
                }

                start = previous
            }

            // The cut is replaced by a space and the result trimmed. For example, "MMMM d, y" cuts
            // ", y" to give "MMMM d", and "y. MMMM d." cuts "y. " to give "MMMM d.".
            return pattern.replace(pattern.substring(start + 1, end), " ").trim { it <= ' ' }
        }
    }
}

/** The number the string ends with ("vvUpgrade2" -> 2), null when it ends with no digit. */
private fun String.trailingInt(): Int? = takeLastWhile { it.isDigit() }.toIntOrNull()
