package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isCompanyCustomizationEnabled
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.putJson
import com.dorderio.presentations.R
import org.json.JSONObject
import org.jetbrains.anko.internals.AnkoInternals

abstract class LicensePaymentScreen : RecyclerScreenFragment<Licenseable>(), LicensePayment {
    val cartItems: List<Licenseable> get() = licenseables
    override val currency: String get() = "USD"
    override val toolbarActivity: ToolbarActivity? get() = super<RecyclerScreenFragment>.toolbarActivity

    /** The list's loading state and the payment progress both follow [loading]. */
    override fun setLoading(loading: Boolean) {
        super<RecyclerScreenFragment>.setLoading(loading)
        super<LicensePayment>.setLoading(loading)
    }

    override var upsellPrice = 0.0
    override var upsellModel = ""

    lateinit var productVar: String
    override lateinit var licenseables: MutableList<Licenseable>
    override lateinit var licensed: List<Licenseable>
    override lateinit var previouslyLicensedAssets: List<BrandKitAsset>

    override var isPaying: Boolean = false

    /**
     * Each read goes through checkGooglePaySupport, which receives the cached value, null until
     * known.
     */
    override var supportsGooglePay: Boolean? = null
        get() = isGooglePayAllowed(field)

    override lateinit var paymentsClientHolder: GooglePay.PaymentsClientHolder

    /**
     * Changing the method can change the credit coverage, so credits are recomputed on every
     * assignment.
     */
    override val paymentMethod: PaymentMethod get() = selectedPaymentMethod
    private var selectedPaymentMethod = PaymentMethod.CARD

    override fun setPaymentMethod(paymentMethod: PaymentMethod) {
        selectedPaymentMethod = paymentMethod
        updateCredits()
    }

    override val progressView: View? get() = view?.findViewById(R.id.progressMain)

    /** The card form is the screen's last input, so its CVC field ends the form with "Done". */
    override val isCvcFieldLast get() = true

    val isPriceLocked get() = false
    val hasFreeTrial get() = false
    override val flow get() = "Licensing"

    /** Why the checkout opened, for analytics: the caller's "argReason", else the checkout's own name (as LicensePaymentActivity). GUESS. */
    override val reason: String get() = arguments?.getString("argReason") ?: "License payment"

    /** The payment-success event's text: the product, which the listeners match (as LicensePaymentActivity). GUESS. */
    override val source: String get() = product
    override val topMargin: Int? get() = 4

    /**
     * Payment options are shown only while credits cannot cover the cart.
     */
    val showPaymentOptions: Boolean get() = creditCount < requiredCredits

    /**
     * A zero total means credits pay for everything, so that is tracked instead of the payment
     * method.
     */
    val paymentType: String
        get() = if (totalPrice > 0.0) paymentMethod.flow else "using_credits"

    // Idle while the main progress indicator is not showing
    val isIdle: Boolean get() = progress?.visibility != View.VISIBLE

    override val progress: View? get() = view?.findViewById(R.id.progressMain)

    // The upsell product replaces the regular one when it has a price
    override val product: String
        get() = if (upsellPrice > 0.0 && upsellModel.isNotEmpty()) upsellModel else productVar

    /** The list shows the cart ([licenseables]): a refresh shows it again, nothing is fetched. */
    override val refreshesFromNetwork get() = false
    override fun getCache(): List<Licenseable> = licenseables

    override fun onScreenCreated(state: Bundle?) {
        super.onScreenCreated(state)

        onViewCreated(state)
        setupViews(state)

        // An empty cart has nothing to pay for, so the screen closes right away.
        if (licenseables.isEmpty())
            cancel()
    }

    override fun onUpgradeClick() {
        // In this flavor setup, upgrading leads to workspace creation instead of the default
        // upsell.
        if (isDorderioFlavor && hasMicroAppFlavor && !isCompanyCustomizationEnabled) {
            activity?.let {
                AnkoInternals.createIntent(
                    it,
                    AccountSetupActivity::class.java,
                    arrayOf("argCreateWorkspaceFlow" to true, "argReason" to "Business upsell")
                )
            }?.let { startActivityForResult(it, 9201) }
        } else super.onUpgradeClick()
    }

    override fun onRemoveFromCart(licenseId: String, notify: Boolean) {
        // The parent is told and the list redrawn only when something was actually removed.
        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super.onRemoveFromCart(licenseId, notify)
            notifyDataSetChanged()
        }

        // An empty cart closes the screen, but not mid-payment, which would drop the running
        // checkout.
        if (licenseables.isEmpty() && !isPaying)
            cancel()
    }

    override fun sendLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        success: Boolean
    ) {
        // On success the licensed assets are shown together with those licensed earlier, then the
        // screen closes; on failure a running payment is reset so it can be retried.
        if (success) {
            activity?.let { showLicensedAssets(it, previouslyLicensedAssets + assets, null) }
            cancel()
        } else if (isPaying)
            setPaymentState(false)

        super.sendLicensed(assetsByLicenseId, assets, joParams, success)
    }

    /** Closes the screen: the editor hides the pull-out picker that holds it. */
    fun cancel() {
        Event("cmdHidePullOutPicker").postDelayed(0L)
    }

    /** Shows the cart item at [position] ([v] is its row) larger; nothing here. */
    open fun showImageViewer(position: Int, v: View) {}

    /** A tap on a cart row shows its image (GUESS: the row's one action besides removing it). */
    override fun onItemClick(view: View, position: Int) = showImageViewer(position, view)

    /** Empties the cart and redraws the list. */
    fun clearCart() {
        licenseables.clear()
        notifyDataSetChanged()
    }

    override fun selectPaymentMethod(method: PaymentMethod) {
        if (method != paymentMethod)
            setPaymentMethod(method)
    }

    /**
     * Left empty on purpose, as this screen does not show its own price text.
     */
    override fun updatePriceText() {}

    /**
     * The screen has no title view (the editor's pull-out bar titles it); the base setup's title
     * names the cart (its price codes), which is also the product paid for (as LicensePaymentActivity). GUESS.
     */
    override fun setLicenseTitle(title: String) {
        productVar = title
    }

    override fun onItemsChanged() {
        // The current cart is written back to the arguments so a recreated fragment restores the
        // edited list, not the original one.
        arguments?.putJson("argLicenseables", licenseables, LicenseablesListToken())
        updateCredits()
        updateViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerScreenFragment>.onSaveInstanceState(outState)

        super<LicensePayment>.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Payment state must be ready before the parent's activity setup runs.
        initPayment(savedInstanceState, toolbarActivity!!)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cart must be loaded before either parent onCreate, as they may read it; no argument
        // gives an empty cart, which later closes the screen.
        licenseables = arguments?.getExtra("argLicenseables", LicenseablesListToken())?.toMutableList() ?: mutableListOf()

        initLicensing(savedInstanceState)

        super<RecyclerScreenFragment>.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerScreenFragment>.onActivityResult(requestCode, resultCode, data)

        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always reports the result as handled, whatever the parent returns.
     */
    override fun isSuccessResult(result: JSONObject?, additionalParams: JSONObject): Boolean {
        super.isSuccessResult(result, additionalParams)
        return true
    }

    override fun onPaymentFinished(fetchOffers: Boolean) {
        super.onPaymentFinished(fetchOffers)

        // When offers are fetched next, the progress stays visible until that finishes.
        if (!fetchOffers)
            showPaymentProgress(false)
    }
}
