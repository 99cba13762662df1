/*
 * Hosts the credit-pack purchase screen: the user picks a pack and a payment method, and the
 * purchase goes through the CreditsIab flow. onCreate reads the required credit and the saved
 * selection, wires the pack buttons and the payment spinner, then draws prices and selection.
 * setPaymentMethod recomputes each pack's credits and price, hides packs that fall short and moves
 * the selection forward. onSkuDetailsLoaded fills skuDetailsMap and redraws when Google is the
 * chosen method. selectedProduct is shared by all of these and is stored in itemName on save.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.cardview.widget.CardView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.toSku as toSkuId
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.edgePadding
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.fitNavigationBar
import com.dorderio.core.base.fitStatusBar
import com.dorderio.core.base.formatString
import com.dorderio.core.base.integerResource
import com.dorderio.core.base.pluralsString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.set
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.stringRes
import com.dorderio.core.util.extractInt
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.logException
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.dorderio.core.util.setBottomPadding

@Suppress("DEPRECATION")
class CreditPacksActivity : ToolbarActivity(), CreditsIab {
    val iabTag = "Credit IAB"

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Caches only successful lookups, so a missing id is searched again on each call. The cast is
     * unchecked, so a wrong T fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> getViewById(@IdRes id: Int): T? =
        (viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }) as T?

    override val layoutRes = R.layout.activity_credit_packs

    fun getContentPaddingTop() = edgePadding(this)
    fun getContentPaddingBottom() = edgePadding(this)

    var pendingPurchaseId: String? = ""
    override val productIds = AppInfo.productIds
    private val skuDetailsMap = mutableMapOf<String, SkuDetails>()
    /**
     * Defaults to the second pack, so productIds must hold at least two entries.
     */
    private var selectedProduct = productIds[1]
    /**
     * Minimum credits a pack must give to stay visible. It is read from the intent, and with the
     * default 0 every pack is shown.
     */
    private var requiredCredit = 0
    /**
     * The resting offset of unselected packs, taken from flProduct1 in onCreate. The selected pack
     * animates to 0 instead.
     */
    private var unselectedTranslationY = 0f
    var productSuffix: String? = null
    override var billingHelper: BillingHelper? = null
    override var purchases: List<Purchase>? = null

    /**
     * Maps the spinner position to the PaymentMethod ordinal, so the adapter order must match
     * PaymentMethod.values(). With no spinner, position 0 is used.
     */
    override val paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[getViewById<Spinner>(R.id.sPaymentMethod)?.selectedItemPosition ?: 0]

    private fun setProductClickListeners() {
        // View ids are built by name (bProduct1, bProduct2, ...), so the layout needs one button
        // per entry in productIds.
        productIds.forEachIndexed { i, p ->
            findViewById<View>(resourceId("bProduct${i + 1}", "id")).setOnClickListener { v ->
                selectedProduct = p
                // Redraws prices before animating, so the buy button shows the newly selected
                // pack's price.
                setPaymentMethod(paymentMethod)
                updateSelectionViews()
            }
        }
    }

    private fun updateSelectionViews() {
        val duration = integerResource(android.R.integer.config_shortAnimTime)

        productIds.forEachIndexed { i, p ->
            findViewById<View>(resourceId("flProduct${i + 1}", "id")).animate()
                .translationY(if (p == selectedProduct) 0f else unselectedTranslationY)
                .setDuration(duration.toLong())

            findViewById<View>(resourceId("vProduct${i + 1}Selection", "id")).run {
                if (p == selectedProduct)
                    fadeIn(duration.toLong())
                else
                    fadeOut(duration.toLong(), true)
            }
        }
    }

    /**
     * The listeners are rewired only when productSuffix is set. A null onFailure becomes a no-op.
     */
    fun fetchProducts(
        inAppProducts: List<String>?,
        subscriptions: List<String>?,
        onFailure: ((BillingResult) -> Unit)?,
        callback: (List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        if (productSuffix != null) setProductClickListeners()
        querySkuDetails(inAppProducts, subscriptions, onFailure ?: {}, callback)
    }

    override fun onCreateFromBundle(bundle: Bundle?) {
        progressView?.visibility = View.GONE

        creditPacks.dropDown.paymentMethod.set(getViewById<Spinner>(R.id.sPaymentMethod))
        creditPacks.button.credits5.set(getViewById<CardView>(R.id.bProduct1))
        creditPacks.button.credits10.set(getViewById<CardView>(R.id.bProduct2))
        creditPacks.button.credits30.set(getViewById<CardView>(R.id.bProduct3))
        creditPacks.button.buy.set(getViewById<Button>(R.id.bBuyCredit))

        appBarLayout?.fitStatusBar(true)

        (getViewById<View>(R.id.llRoot) as LinearLayout).setOnApplyWindowInsets {
            // The root's bottom padding follows the system window bottom inset.
            setBottomPadding(it.systemWindowInsetBottom)
        }

        (getViewById<View>(R.id.llButtons) as LinearLayout).fitNavigationBar(true)
        (getViewById<View>(R.id.llContent) as LinearLayout).fitNavigationBar(true)
    }

    override fun setPaymentMethod(paymentMethod: PaymentMethod) {
        productIds.forEachIndexed { i, p ->

            val credits = paymentMethod
                .takeIf { it == PaymentMethod.GOOGLE }
                ?.let { skuDetailsMap[p]?.description }
                ?.extractInt()
                ?: run {
                    // Fall back to the configured pack sizes
                    when (productSuffix?.let { p.replace(".${it}.", ".") } ?: p) {
                        "credits.1.1" -> prefs(null).getInt("smallCreditPackAmount", 5)
                        "credits.2.1" -> prefs(null).getInt("mediumCreditPackAmount", 10)
                        else -> prefs(null).getInt("largeCreditPackAmount", 30)
                    }
                }

            // The last pack is always shown, even when it is short. For example, with
            // requiredCredit 8 and the defaults 5/10/30, pack 1 is hidden and a selection on it
            // moves to pack 2. productIds[i + 1] cannot overflow, because the last index never
            // reaches the else branch.
            if (credits >= requiredCredit || i == productIds.size - 1) {
                val price = p.getPriceText(skuDetailsMap[p], paymentMethod)

                findViewById<TextView>(resourceId("tvProduct${i + 1}", "id")).text = pluralsString(R.plurals.p_credits, credits)
                findViewById<TextView>(resourceId("tvProduct${i + 1}Price", "id")).apply {
                    text = price

                    if (p == selectedProduct) {
                        // Only the selected pack's price goes onto the buy button.
                        getViewById<Button>(R.id.bBuyCredit)?.text = formatString(R.string.buy_for_s, price)
                    }
                }
            } else {
                val v = findViewById<View>(resourceId("flProduct${i + 1}", "id"))
                v.visibility = View.INVISIBLE

                if (p == selectedProduct)
                    selectedProduct = productIds[i + 1]
            }
        }
    }

    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        // Resets the selection to the second pack unless it matches the saved itemName.
        if (selectedProduct != itemName) selectedProduct = productIds[1]

        for (product in productIds) {
            val productDetails = details.firstOrNull { it.sku == product }
            if (productDetails != null) skuDetailsMap[product] = productDetails
            else logException(Exception("Could not find IAB details of $product"))
        }

        val method = paymentMethod
        if (method == PaymentMethod.GOOGLE) setPaymentMethod(method)
    }

    /**
     * Looks up by the current selection, not by the product argument. It tries the toSkuId form
     * first, then the raw id.
     */
    override fun getSkuDetails(product: String): SkuDetails? =
        skuDetailsMap[selectedProduct.toSkuId()] ?: skuDetailsMap[selectedProduct]

    override fun onPurchaseCompleted(product: String?) {
        done()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<ToolbarActivity>.onCreate(savedInstanceState)
        restoreState(savedInstanceState)

        setTitle(R.string.buy_credits)

        // restoreState runs first, so the itemName it restores can override the default selection.
        requiredCredit = intent.getIntExtra("argRequiredCredit", requiredCredit)
        // Read before any animation runs, so this is the layout's own value.
        unselectedTranslationY = (getViewById<View>(R.id.flProduct1) as FrameLayout).translationY

        selectedProduct = itemName ?: selectedProduct

        (getViewById<View>(R.id.tvDescription) as com.dorderio.core.view.TextView).text =
            stringRes(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).fromHtml()

        setProductClickListeners()
        (getViewById<View>(R.id.sPaymentMethod) as Spinner).adapter = Iab.PaymentMethodAdapter(this@CreditPacksActivity)
        (getViewById<View>(R.id.sPaymentMethod) as Spinner).onItemSelectedListener = this
        (getViewById<View>(R.id.bBuyCredit) as Button).setOnClickListener {
            pay("credit packs")
        }
        setPaymentMethod(paymentMethod)
        updateSelectionViews()

        // Only on first creation are the purchase started at once and the screen marked as seen,
        // so a recreated activity does not start the purchase again.
        if (savedInstanceState == null) {
            pay("credit packs")
            userPrefs().set("prefsKeySeenCreditPacksScreen", true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)
        // The super calls are qualified because both ToolbarActivity and CreditsIab declare these
        // members.
        super<CreditsIab>.saveState(outState)

        itemName = selectedProduct
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()

        // Runs on every start, so purchases finished while the screen was hidden are picked up.
        checkPendingPurchases(null)
    }

    override fun onDestroy() {
        // The billing connection is ended before the base teardown.
        billingHelper?.endConnection()
        super<ToolbarActivity>.onDestroy()
    }

    override fun onEventMainThread(event: Event) {
        super<CreditsIab>.onEventMainThread(event)
    }
}
