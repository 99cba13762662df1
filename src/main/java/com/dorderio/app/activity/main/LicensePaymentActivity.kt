package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.drawableOf
import com.dorderio.core.util.colorizeIcon
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getExtraFromIntent
import com.dorderio.core.util.serialize
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.presentations.R
import org.json.JSONObject
import com.dorderio.app.activity.LicenseableTypeToken

/**
 * Checkout screen for licensing assets, merging a shared process-wide cart with the items passed
 * in the intent.
 */
abstract class LicensePaymentActivity : RecyclerActivity<Licenseable>(), LicensePayment {

    companion object {
        /**
         * Shared across instances for the life of the process; finish() refills it when the user
         * chose add-to-cart, and a complete license clears it.
         */
        val cartItems = ArrayList<Licenseable>()
    }

    final override var isPaying = false
    final override val paymentMethod: PaymentMethod get() = selectedPaymentMethod
    private var selectedPaymentMethod = PaymentMethod.CARD

    /** The card form's method choice (Stripe); credits are recomputed on every assignment. */
    final override fun setPaymentMethod(paymentMethod: PaymentMethod) {
        selectedPaymentMethod = paymentMethod
        updateCredits()
    }

    /** The card form is the screen's last input, so its CVC field ends the form (as LicensePaymentScreen). */
    override val isCvcFieldLast get() = true

    /** The card widget rows' top margin in dp (the same card form as LicensePaymentScreen). */
    override val topMargin: Int? get() = 4

    /** The payment progress indicator: the screen's main progress view. */
    override val progress: View? get() = progressView

    /** Why the checkout opened, for analytics: the caller's "argReason", else the checkout's own name (GUESS: "License payment", as it logs itself). */
    override val reason: String get() = intent.getStringExtra("argReason") ?: "License payment"

    /** The payment-success event's text: the product, which the listeners match (as the subscription and credit screens do). GUESS. */
    override val source: String get() = product

    /**
     * Reads go through resolveUseCredits, so the stored null is not necessarily what callers see.
     */
    var useCredits: Boolean? = null
        get() = resolveUseCredits(field)
    var creditsAmount = 0.0

    final override lateinit var paymentsClientHolder: GooglePay.PaymentsClientHolder

    /** Whether the device can pay with Google Pay; null until the ready-to-pay check answers (as LicensePaymentScreen). */
    override var supportsGooglePay: Boolean? = null

    var licenseOverride: String = ""
    lateinit var productVar: String

    final override lateinit var licenseables: MutableList<Licenseable>
    var initialLicenseable: Licenseable? = null
    final override lateinit var licensed: List<Licenseable>
    final override lateinit var previouslyLicensedAssets: List<BrandKitAsset>

    private var isToolbarCollapsed = false
    private var addToCartRequested = false

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // Both supertypes define onViewCreated, so each is called explicitly; the recycler one
        // runs first.
        super<RecyclerActivity>.onViewCreated(savedInstanceState)
        super<LicensePayment>.onViewCreated(savedInstanceState)
        setupViews(savedInstanceState)
        // The items came together in onCreate, before there were views to show their price.
        updatePriceText()

        // Nothing to license, for example when the intent carried no items and the cart was empty,
        // so the screen closes.
        if (licenseables.isEmpty())
            finish()
    }

    override val toolbarActivity: ToolbarActivity get() = this

    /** The list's loading state and the payment progress both follow [loading]. */
    override fun setLoading(loading: Boolean) {
        super<RecyclerActivity>.setLoading(loading)
        super<LicensePayment>.setLoading(loading)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        @Suppress("JoinDeclarationAndAssignment")
        val item: Licenseable?
        val items: MutableList<Licenseable>
        intent.run {
            // A single item extra is a fallback; a list extra wins, and with neither the list
            // starts empty.
            item = extras?.getExtra("item", LicenseableTypeToken())
            items = getExtraFromIntent("argLicenseables", LicenseablesListDeserializationToken()) ?: item?.let { mutableListOf(it) } ?: mutableListOf()
        }
        // Assigned before the dedupe below so the add-to-cart check looks at the caller's own
        // first item, not a cart item.
        licenseables = items
        // Restore the add-to-cart choice, or keep it if the first item is already in the cart
        addToCartRequested = (savedInstanceState?.getBoolean("ADD_TO_CART")
            ?: licenseables.firstOrNull()?.let { first -> cartItems.any { it.licenseId == first.licenseId } }) == true

        // Cart items first, one item per license
        licenseables = (
                cartItems.asSequence() + licenseables.asSequence()
                ).distinctBy { it.licenseId }.toMutableList()
        // The explicit item is preferred even though cart items now come first in the list.
        initialLicenseable = item ?: licenseables.firstOrNull()

        // Licensing and payment state must exist before super.onCreate builds the list that reads
        // them.
        initLicensing(savedInstanceState)

        initPayment(savedInstanceState, this)

        super.onCreate(savedInstanceState)

        (collapsingToolbarLayout as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { scrimsAreShown ->
            isToolbarCollapsed = scrimsAreShown
            setLightStatusBarIcons(!scrimsAreShown)
            supportActionBar?.setHomeAsUpIndicator(
                drawableOf(R.drawable.ic_arrow_back_24dp, this@LicensePaymentActivity).colorizeIcon(iconTint)
            )
            invalidateOptionsMenu()
        }

        // Set after super.onCreate so the base setup cannot override this title.
        setTitle(R.string.confirm_and_pay)
    }

    val apiVersion: Int? get() = 4

    val addToCartSupported: Boolean get() = false
    val addToCart: Boolean get() = false

    final override val currency: String get() = "USD"

    final override val menuRes: Int get() = R.menu.add_to_cart

    /**
     * White contrasts with the expanded toolbar image; once collapsed, the base tint applies.
     */
    final override val iconTint: Int get() = if (isToolbarCollapsed) super.iconTint else Color.WHITE

    val requiresPayment: Boolean get() = !isFree

    /** The cart costs nothing: no price to pay and no credits to spend. */
    private val isFree: Boolean get() = totalPrice <= 0.0 && requiredCredits == 0

    /** An unset choice means credits are used when the cart takes credits and the user has enough of them. */
    private fun resolveUseCredits(stored: Boolean?): Boolean = stored ?: (requiredCredits > 0 && creditCount >= requiredCredits)

    val itemsToLicense: List<Licenseable> get() = licenseables

    val activity: ToolbarActivity get() = this

    /** The cart comes with the intent, so the screen has its items from the start (as a ScreenFragment's default). */
    override val isLoaded: Boolean get() = true

    // No upsell until the payment flow offers one (as LicensePaymentScreen).
    final override var upsellPrice = 0.0
    final override var upsellModel = ""

    /** The base setup names the cart (its price codes) here, which is also the product paid for; onCreate then puts the screen's own title over it. */
    override fun setLicenseTitle(title: String) {
        this.title = title
        updateProductVar(title)
    }

    val hasItems: Boolean get() = itemCount != 0

    final override val flow: String get() = "Licensing"

    val analyticsPaymentMethod: String
        get() = if (price!! > 0.0) paymentMethod.flow else "using_credits"

    final override val product: String
        get() = if (creditsAmount > 0.0 && licenseOverride.isNotEmpty()) licenseOverride else productVar

    final override val progressView: View? get() = findViewById(R.id.progressMain)

    fun updateProductVar(productVar: String) {
        this.productVar = productVar
    }

    final override fun selectPaymentMethod(method: PaymentMethod) {
        // Skips the setter's UI refresh when the method is unchanged.
        if (method != paymentMethod)
            setPaymentMethod(method)
    }

    final override fun isSuccessResult(joResponse: JSONObject?, joParams: JSONObject): Boolean {
        super.isSuccessResult(joResponse, joParams)
        return true
    }

    final override fun showPaymentProgress(show: Boolean) {
        super.showPaymentProgress(show)
        if (!show)
            onPaymentProgressChanged(false)
    }

    /**
     * The payment progress changed; once it ended ([paying] false) the payment and price views show
     * what the payment left in the cart (licensed items leave it while it runs). GUESS: an emptied
     * cart isn't closed here, as the licensed-assets summary may still be showing.
     */
    private fun onPaymentProgressChanged(paying: Boolean) {
        if (!paying) {
            updateViews()
            updatePriceText()
        }
    }

    final override fun onItemsChanged() {
        // The current list is written back to the intent so a recreated activity reads the edited
        // list rather than the original one.
        intent.putExtra("argLicenseables", serialize(LicenseablesListSerializationToken(), licenseables))
        updateCredits()
        updatePriceText()
    }

    override fun onRemoveFromCart(licenseId: String, notifyChange: Boolean) {
        // Removed from the shared cart even if this screen's list never held the item.
        cartItems.removeAll { it.licenseId == licenseId }
        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super.onRemoveFromCart(licenseId, notifyChange)
            notifyDataSetChanged()
        }
        // During a payment the screen stays open so the result can still be delivered.
        if (licenseables.isEmpty() && !isPaying)
            finish()
    }

    override fun sendLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        allLicensed: Boolean
    ) {
        if (allLicensed) {
            addToCartRequested = false
            // Cleared before finish(), which leaves the cart alone because addToCartRequested is
            // now false.
            cartItems.clear()
            setResult(Activity.RESULT_OK)
            showLicensedAssets(this, previouslyLicensedAssets + assets) { finish() }
        } else {
            // Only the licensed items leave the cart; the rest stay for a later checkout.
            cartItems.removeAll { assetsByLicenseId.containsKey(it.licenseId) }
        }
        super.sendLicensed(assetsByLicenseId, assets, joParams, allLicensed)
    }

    final override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.add_to_cart) {
            addToCartRequested = true
            // finish() copies the current items into the cart because the flag is set.
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerActivity>.onActivityResult(requestCode, resultCode, data)
        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerActivity>.onSaveInstanceState(outState)
        super<LicensePayment>.onSaveInstanceState(outState)
        outState.putBoolean("ADD_TO_CART", addToCartRequested)
    }

    override fun onEventMainThread(event: Event) {
        super<LicensePayment>.onEventMainThread(event)
    }

    fun onCardChanged() {}

    final override fun finish() {
        if (addToCartRequested) {
            // Replaces the whole cart, so removed items are dropped and cart order follows this
            // screen's list.
            cartItems.run {
                clear()
                addAll(licenseables)
            }
        }

        super.finish()
    }
}
