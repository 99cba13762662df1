package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.text.getSpans
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.ImportStatus
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.paymentMethods
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appPreferences
import com.dorderio.core.base.drawableFrom
import com.dorderio.core.base.flag
import com.dorderio.core.base.isLandscapeLc
import com.dorderio.core.base.isLargeScreen
import com.dorderio.core.base.localizedFormat
import com.dorderio.core.base.localizedPlural
import com.dorderio.core.base.localizedString
import com.dorderio.core.base.putJson
import com.dorderio.core.base.stringSet
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alert
import com.dorderio.core.util.alertMessage
import com.dorderio.core.util.args
import com.dorderio.core.util.debug
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hideLoading
import com.dorderio.core.util.htmlToSpanned
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.reportException
import com.dorderio.core.util.showCancelable
import com.dorderio.core.util.showWithTestKeys
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.tinted
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.text.Regex
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.okButton
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import com.dorderio.core.util.logTag

interface SubscriptionIab : Iab {

    var errorDetails: Any?

    /** The products this screen offers: the configured ones ([baseProducts]) unless a screen lists its own. */
    val skus: List<String> get() = baseProducts()
    var ownedSkus: List<String>?

    var cancelledOrderIds: Set<String>

    var accountHoldOrderIds: Set<String>

    val purchaseInProgress: Boolean

    var conflictingPurchase: Purchase?

    var restoredPurchase: Purchase?

    /** Forgets the purchases found for this screen (conflicting and restored). */
    fun clearPurchaseState() {
        conflictingPurchase = null
        restoredPurchase = null
    }

    /** The upgrade was opened from a sign-up/sign-in/guest action, so main opens afresh after it. */
    val shouldReturnToMain: Boolean get() = isAccountAction

    var isProPlusFlow: Boolean

    var responseCode: Int

    val hasIncredibleValuePlan: Boolean

    // The flags below are off unless a screen that runs such a flow says otherwise.
    val isProPlusOnly: Boolean get() = false

    val isProOnly: Boolean get() = false

    val isInitialUpgrade: Boolean get() = false

    val isRetentionFlow: Boolean get() = false

    /**
     * The screen offers the annual plan alone (the offer/trial prompt): the offer shown on entering the
     * app (sign-up, sign-in, guest, cold or warm start), unless a screen says otherwise.
     */
    val hasAnnualPlan: Boolean get() = isStartOffer

    /** The screen sells the monthly plan rather than the annual one; off unless a screen says otherwise. */
    fun isMonthlyPlan(): Boolean = false

    /** The account has a subscription in force (the stored account state). */
    val isSubscribed: Boolean get() = hasActiveSubscription()

    val canSwitchToWeekly: Boolean get() = false

    val isNative: Boolean get() = false

    /**
     * The user still has no active paid plan (the personal plans; a company plan screen reads its
     * company's subscription instead). Read from the account state: nothing here unlocks a plan.
     */
    val isUpgradeRequired: Boolean get() = !isProUser()

    /** The title of the feature this upgrade screen was opened for, as analytics names it. */
    val titleInAnalytics: String get() = findActivity()?.intent?.getStringExtra("argReason") ?: ""

    /** Logos in the feature texts are drawn as images; plain text unless a screen says otherwise. */
    fun useImageSpans(): Boolean = false

    /** Shows or hides the screen's progress while billing works. */
    fun setLoading(loading: Boolean) {
        findActivity()?.setMainProgressVisibility(if (loading) View.VISIBLE else View.GONE)
    }

    // Steps a screen may react to; nothing happens by default.
    fun onBillingSetupNotDone() {}

    fun refreshPlans() {}

    fun saveState(outState: Bundle?)

    fun beforeFinish() {}

    /** Opens a product of the screen for buying (its buttons and the item it was opened for): as the offer screens' buttons do. */
    fun openItem(sku: String) = buy(sku)

    fun onPurchaseStateRefreshed(active: Boolean) {}

    override val progressView: View? get() = null

    fun onEventMainThread(event: Event)

    fun findActivity(): ToolbarActivity? = this as? ToolbarActivity ?: (this as? Fragment)?.toolbarActivity

    fun asScreenFragment(): ScreenFragment? = this as? ScreenFragment

    /** Shutterstock content is offered on this screen (the account setting, unless a screen says otherwise). */
    fun isShutterstockAvailable(): Boolean = isShutterstockEnabled

    fun hasYearlyPurchase(): Boolean {
        // When this preference flag is set, an initial upgrade is treated as already yearly,
        // whatever purchases exist.
        if (isInitialUpgrade && appPreferences(null).flag("replaceInitialAnnualWithMonthlySubscription"))
            return true

        // Yearly detection only applies to an existing subscriber outside the Pro Plus flow; it
        // matches any SKU containing ".yearly.".
        if (isSubscribed && !isProPlusFlow) {
            purchases?.forEach { purchase ->
                if (purchase.skus.isEmpty())
                    return@forEach

                purchase.skus.forEach { sku ->
                    if (sku.contains(".yearly."))
                        return true
                }
            }
        }

        return false
    }

    fun canReplaceMonthlyWithWeekly(): Boolean {
        // Weekly replacement needs the flag and either Google billing or server pricing that marks
        // weekly as API supported. A subscriber also must be outside the Pro Plus flow and allowed
        // to switch.
        return appPreferences(null).flag("replaceMonthlyWithWeeklySubscription") &&
                (paymentMethod == PaymentMethod.GOOGLE || (Dorderio.launchData?.optJSONObject("pricing")?.optBoolean("weekly_subscription_supported_by_api") == true)) &&
                (!isSubscribed || !isProPlusFlow && canSwitchToWeekly)
    }

    fun startPurchase(sku: String, useCourtesy: Boolean) {
        val skusItem = getSkuDetails(sku)

        when {
            // The purchase is already tied to another account
            conflictingPurchase != null && responseCode == 409 -> {
                debug("$logTag purchase conflict")
                showAlreadyTiedDialog(conflictingPurchase!!)
                done()
            }
            // If connected...
            billingHelper?.isReady() == true && skusItem != null -> {
                // An SKU the user already owns opens subscription management instead of starting a
                // new purchase.
                if (ownedSkus != null && ownedSkus!!.contains(sku)) {
                    done()
                    findActivity()?.openSubscriptionInStore(sku)
                    return
                }

                // A conflicting purchase that shares no SKU with the owned ones is replaced by the
                // new SKU rather than bought alongside it. When ownedSkus is null, every conflict
                // counts as unshared.
                if (conflictingPurchase != null && (ownedSkus == null || conflictingPurchase!!.skus.none { ownedSkus!!.contains(it) })) {
                    getSkuDetails(sku)?.let { replacePurchase(conflictingPurchase!!, it, false) }
                    return
                }

                launchPurchase(skusItem)
            }
            else -> {
                val tag = logTag
                onBillingSetupNotDone()
                "$tag purchase failed, setup not done, last status 0".let { message ->
                    if (useCourtesy) {
                        reportException(Exception(message))
                    } else {
                        logWarning(message)
                    }
                }

                findActivity()?.alert(R.string.google_sign_in_unavailable_description, null) {
                    // Retrying uses useCourtesy = false, so repeated failures are only logged.
                    // Initial upgrades do not retry.
                    okButton { if (!isInitialUpgrade) startPurchase(sku, false) }
                }.showWithTestKeys(
                    positiveKey = (if (isInitialUpgrade) popup.button.ok else upgrade.button.retry).key,
                    negativeKey = (if (isInitialUpgrade) upgrade.button.retry else paymentMethods.button.payByCreditCard).key
                )

                done()
            }
        }
    }

    /**
     * The currency amount taken from the store string is swapped for the locally formatted number,
     * keeping the currency symbol and layout.
     */
    fun localizePrice(price: String, numeric: Double): String {
        val currency = extractPrice(price)
        val s = Iab.PRICE_FORMAT.format(numeric)
        return price.replace(currency, s.trim())
    }

    fun showAlreadyTiedDialog(purchase: Purchase): AlertDialog? {
        return findActivity()?.let { activity ->
            val owner = (errorDetails as? JSONObject)?.let { stringOrNull("token_owner", null, it) }
            val tiedTo = if (owner != null) {
                localizedFormat(R.string.the_subscription_that_was_purchased_for_this_google_account_is_already_tied_to_s, owner)
            } else {
                localizedFormat(R.string.the_subscription_that_was_purchased_for_this_google_account_is_already_tied_to_another_s_account, AppConfig.appName)
            }
            activity.alertMessage(
                "$tiedTo\n" + localizedFormat(R.string.contact_us_at_s_if_you_would_like_it_transferred, localizedString(R.string.premium_at_app_com)),
                null,
                PurchaseConflictDialog(this, purchase)
            )
        }.showWithTestKeys(negativeKey = feedback.button.contact.key)
    }

    /** The support form about a purchase the server would not take, with the purchase and the server's answer. */
    fun logPurchaseIssue(purchase: Purchase, reason: String, httpStatus: Int, httpResult: Any?) {
        findActivity()?.showPurchaseSupport(purchase, reason, httpStatus, httpResult)
    }

    fun Purchase.retryPurchase(details: SkuDetails?, isRestore: Boolean, result: ApiResult<*>, onFailed: ApiResult<*>?, retry: () -> Unit) =
        super.onReceiptResult(details, result, onFailed, retry)

    fun passPaymentSuccess(sku: String) {
        findActivity().refreshAccountInfo({ setLoading(true) }, {
            debug("$logTag payment for $sku confirmed")
            finishWithResult(false)
        }) { setLoading(false) }
    }

    fun buy(sku: String) {
        if (!isSignedIn()) {
            findActivity()?.alert(R.string.please_create_an_account_first_etc, null, UpgradeDialog(this, sku))
                .showCancelable(neutralKey = upgrade.button.skip.key)
        } else {
            val paymentMethod = paymentMethod
            Analytics.track("eventTappedPaymentButton", mapOf("processor" to paymentMethod.flow, "product" to sku))
            checkAccount {
                if (paymentMethod == PaymentMethod.GOOGLE) startPurchase(sku, false)
            }
        }
    }

    override fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) = validateIabReceiptOnServer(purchase, productDetails, !justPurchased, false)

    fun validateIabReceiptOnServer(purchase: Purchase, details: SkuDetails?, isRestore: Boolean, isRetry: Boolean) {
        var isSubscription = true
        // Purchases are treated as subscriptions unless the first SKU (or the details SKU)
        // contains ".lifetime.".
        if (purchase.skus.isNotEmpty()) {
            val sku = purchase.skus.firstOrNull() ?: details?.sku
            // One-time lifetime products are not subscriptions
            if (sku != null && sku.contains(".lifetime."))
                isSubscription = false
        }

        purchase.validateOnServer(findActivity(), details, isSubscription) { result ->
            purchase.retryPurchase(details, isRestore, result, null) {
                validateIabReceiptOnServer(purchase, details, isRestore, true)
            }
        }
    }

    /**
     * Sends [purchase] to the app's backend receipt check (validateOnServer) with the product kind the
     * caller knows; the answer goes to [Iab.onReceiptResult] (only the server's success counts as valid),
     * which offers this same check again when the server could not be reached.
     */
    fun validateReceipt(purchase: Purchase, details: SkuDetails?, isRestore: Boolean, isSubscription: Boolean) {
        purchase.validateOnServer(findActivity(), details, isSubscription) { result ->
            purchase.retryPurchase(details, isRestore, result, null) {
                validateReceipt(purchase, details, isRestore, isSubscription)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun loadPricingIfMissing() {
        progressView?.visibility = View.GONE
        setLoading(false)

        if (Dorderio.launchData == null) {
            findActivity()?.let {
                it.lifecycleScope.launchSafely {
                    refreshPurchaseState()
                }
            }
        }
    }

    fun updateShutterstockPromo() {
        val shutterstockAvailable = isShutterstockAvailable()
        val millions = shutterstockMillions(false)
        var tvShutterstock = asScreenFragment()?.view?.findViewById<View>(R.id.tvShutterstock) as? TextView
            ?: findActivity()?.findViewById<View>(R.id.tvShutterstock) as? TextView
        val tvShutterstockTitle = asScreenFragment()?.view?.findViewById<View>(R.id.tvShutterstockTitle) as? TextView
            ?: findActivity()?.findViewById<View>(R.id.tvShutterstockTitle) as? TextView
        val tvShutterstockFeature = asScreenFragment()?.view?.findViewById<View>(R.id.tvShutterstockFeature) as? TextView
            ?: findActivity()?.findViewById<View>(R.id.tvShutterstockFeature) as? TextView

        if (shutterstockAvailable) {
            tvShutterstockFeature?.text = localizedPlural(R.plurals.p_use_d_million_stock_images, millions)

            if (tvShutterstock != null) {
                val text = if (millions > 0) {
                    tvShutterstockTitle?.text = localizedPlural(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millions)
                    localizedPlural(
                        if (hasIncredibleValuePlan) R.plurals.p_unlimited_access_to_over_d_million_shutterstock_images_incredible_value
                        else R.plurals.p_unlimited_access_to_over_d_million_shutterstock_images,
                        millions
                    )
                } else {
                    localizedString(
                        if (hasIncredibleValuePlan) R.string.unlimited_access_to_over_x_shutterstock_images_incredible_value
                        else R.string.unlimited_access_to_over_x_shutterstock_images
                    )
                }

                // With image spans, the HTML is rendered with a logo drawable, and each ImageSpan
                // is rebuilt with baseline alignment. Without an activity, the update stops here.
                val spanned: Spanned? = if (useImageSpans()) {
                    val activity = findActivity() ?: return
                    (text.htmlToSpanned(LogoImageGetter(activity, R.drawable.shutterstock_logo)) as Spannable?)?.apply {
                        for (span in getSpans<ImageSpan>()) {
                            val source = span.source ?: continue
                            // Align the logo with the text baseline
                            setSpan(ImageSpan(span.drawable, source, ImageSpan.ALIGN_BASELINE), getSpanStart(span), getSpanEnd(span), getSpanFlags(span))
                        }
                    }
                } else {
                    // Without image spans, every HTML tag, including the logo image, is replaced
                    // by a bold "Shutterstock" word. In the uppercase variant, the bold start is
                    // moved before "over N MILLION".
                    val plain = Regex("<.*?>").replace(text, "<b>Shutterstock</b>")
                    (if (plain.contains("UNLIMITED access")) {
                        plain.replace("over $millions MILLION <b>Shutterstock", "<b>over $millions MILLION Shutterstock")
                    } else {
                        plain
                    }).htmlToSpanned()
                }

                tvShutterstock.text = spanned
            }
        } else {
            // When stock images are unavailable and a feature row exists, the separate promo line
            // is hidden and the generic text goes into the feature row instead.
            if (tvShutterstockFeature != null)
                tvShutterstock?.visibility = View.GONE

            tvShutterstockTitle?.setText(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)

            if (tvShutterstockFeature != null)
                tvShutterstock = tvShutterstockFeature

            tvShutterstock?.setText(R.string.use_millions_of_stock_images)
            (tvShutterstockFeature?.parent as? View)?.visibility = View.VISIBLE

            val tvPoweredByShutterstock = asScreenFragment()?.view?.findViewById<View>(R.id.tvPoweredByShutterstock)
                ?: findActivity()?.findViewById<View>(R.id.tvPoweredByShutterstock)

            if (tvPoweredByShutterstock != null) {
                tvPoweredByShutterstock.visibility = View.GONE
                val hsvShutterstock = asScreenFragment()?.view?.findViewById<View>(R.id.hsvShutterstock)
                    ?: findActivity()?.findViewById<View>(R.id.hsvShutterstock)

                // The scroll view takes over the hidden "powered by" view's bottom margin, so the
                // spacing below stays the same.
                hsvShutterstock?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    bottomMargin = (tvPoweredByShutterstock.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: bottomMargin
                }
            }
        }

        val tvInvite = asScreenFragment()?.view?.findViewById<View>(R.id.tvInvite) as? TextView
            ?: findActivity()?.findViewById<View>(R.id.tvInvite) as? TextView

        if (tvInvite != null) {
            val pluralRes = if (isProPlus()) R.plurals.p_share_your_pro_plus_benefits_with_d_friends
            else R.plurals.p_upgrade_d_friends_to_pro_plus
            tvInvite.text = localizedPlural(pluralRes, AppConfig.maxInvitedFriends)
        }

        var tvLeastImportantFeature = asScreenFragment()?.view?.findViewById<View>(R.id.tvLeastImportantFeature) as? TextView
            ?: findActivity()?.findViewById<View>(R.id.tvLeastImportantFeature) as? TextView

        // Only the first matching analytics title changes the least important feature text; when
        // none matches, it keeps its layout text.
        when {
            titleInAnalytics.contains("AI write", true) ->
                tvLeastImportantFeature?.setText(R.string.create_stunning_content_with_ai_write_faster)
            titleInAnalytics.contains("QR code", true) ->
                tvLeastImportantFeature?.setText(R.string.unlimited_qr_code_generation)
            titleInAnalytics.endsWith(" faster", true) ->
                tvLeastImportantFeature?.setText(R.string.faster_priority_processing)
            titleInAnalytics.endsWith(" duration", true) ->
                tvLeastImportantFeature?.setText(R.string.bring_design_to_life_w_animation)
            canRemoveBackground() && !isBackgroundRemoverFree() &&
                    (!isProPlus() || titleInAnalytics.startsWith("Remove background", true)) ->
                tvLeastImportantFeature?.setText(
                    if (isProPlus()) R.string.instant_background_remover
                    else R.string.remove_the_background_of_any_image_etc
                )
        }

        // Automation text goes into the templates feature row when one exists, otherwise into the
        // least important feature row.
        if (isAutomationEnabledForAndroid() && (usesAutomation() || titleInAnalytics.startsWith("Automate", true))) {
            tvLeastImportantFeature = asScreenFragment()?.view?.findViewById<View>(R.id.tvTemplatesFeature) as? TextView
                ?: findActivity()?.findViewById<View>(R.id.tvTemplatesFeature) as? TextView
                ?: tvLeastImportantFeature
            tvLeastImportantFeature?.setText(R.string.autocreate_designs_with_automation)
        }
    }

    fun handleEvent(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentSuccessful" -> if (skus.contains(event.text)) {
                onPaymentConfirmed()
                passPaymentSuccess(event.text!!)
            }
            "cmdNotifyPaymentDismissed" -> if (skus.contains(event.text)) {
                findActivity()?.hideLoading()
            }
        }
    }

    /** The item the screen was opened to unlock (its "item" extra, as UpgradeConfirmHandler passes it), opened once billing is back. */
    var ToolbarActivity.itemToOpen: String?
        get() = intent?.getStringExtra("item")
        set(value) {
            if (value == null) intent?.removeExtra("item") else intent?.putExtra("item", value)
        }

    fun onIabResume() {
        refreshPurchases()
        val itemToOpen = findActivity()?.itemToOpen

        if (itemToOpen != null) {
            // The pending item and its intent extra are cleared before it is opened, so a later
            // resume does not open it again.
            findActivity()?.itemToOpen = null
            findActivity()?.intent?.removeExtra("item")
            openItem(itemToOpen)
        }
    }

    class LogoImageGetter(context: Context, @DrawableRes val logoRes: Int = R.drawable.shutterstock_logo) : Html.ImageGetter {
        val contextRef = WeakReference(context)

        override fun getDrawable(source: String?): Drawable? {
            val drawable = when (source) {
                "shutterstock.png" -> contextRef.get()?.let { context ->
                    var logo = drawableFrom(logoRes, context)
                    // The Shutterstock logo is tinted with -1 (all bits set, so white) only on
                    // landscape screens that are not large.
                    if (contextRef.get()?.isLandscapeLc() == true && contextRef.get()?.isLargeScreen == false)
                        logo = logo.tinted(-1)
                    logo
                }
                "google.png" -> contextRef.get()?.let { drawableFrom(R.drawable.google_logo, it) }
                else -> null
            }

            if (drawable != null) {
                // The drawable is rasterised at its intrinsic size into a bitmap-backed drawable
                // with matching bounds, so the span has a fixed size when the text is laid out.
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)

                return contextRef.get()?.let { context -> BitmapDrawable(context.resources, bitmap) }?.apply {
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
            }

            return null
        }
    }

    /**
     * Blank product identifiers from the configuration are dropped.
     */
    fun baseProducts() = (if (isProPlusOnly) AppConfig.proPlusOnlyProducts else if (isProOnly) AppConfig.proOnlyProducts else AppConfig.defaultProducts)
        .toMutableList().apply { removeAll { it.isBlank() } }

    val isAccountAction: Boolean
        get() = titleInAnalytics.run { startsWith("Sign up") || startsWith("Sign in") || startsWith("Guest") }

    val isRetentionOffer: Boolean
        get() = titleInAnalytics.let { it == "Retention" || it == "Change subscription" || it.startsWith("Retention offer") || it.startsWith("Change subscription offer") }

    val isStartOffer: Boolean
        get() = shouldReturnToMain || titleInAnalytics.run { startsWith("Cold start") || startsWith("Warm start") }

    val isRetention: Boolean
        get() = isRetentionFlow || titleInAnalytics.run { contains("Retention") }

    fun setResultAndRestart(code: Int) {
        // Code 1122 restarts MainActivity in a fresh task only for a signed-out user whose flow
        // should return to main.
        if (code == 1122 && shouldReturnToMain && !isSignedIn()) {
            findActivity()?.let { activity ->
                findActivity()?.let { context ->
                    val intent = context.intentFor<MainActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
            }
        }
    }

    fun finishWithResult(wasCancelled: Boolean) {
        findActivity()?.let { activity ->
            activity.setResult(Activity.RESULT_OK)
            beforeFinish()
            activity.finish()
        }
    }

    override fun restoreState(inState: Bundle?) {
        super.restoreState(inState)

        // Fragments read the Pro Plus flag from their arguments and activities from their intent,
        // each keeping the current value as the default. A missing activity resets the flag to
        // false.
        isProPlusFlow = if (this is ScreenFragment)
            args.getBoolean("PRO_PLUS_FLOW", isProPlusFlow)
        else
            findActivity()?.intent?.getBooleanExtra("PRO_PLUS_FLOW", isProPlusFlow) ?: false

        val preferences = userPrefs()
        cancelledOrderIds = preferences.stringSet("prefsKeyCancelledOrderIds")
        accountHoldOrderIds = preferences.stringSet("prefsKeyAccountHoldOrderIds")

        // The restored state is saved straight back into the same bundle.
        saveState(inState)
    }

    fun requireAccount(action: () -> Unit) {
        checkAccount {
            setLoading(false)
            action()
        }
    }

    /**
     * Starts an account check afresh: a loading indicator an earlier check left showing (one whose
     * action never ran, e.g. the sign-in was not passed) goes away. The purchase state (a conflicting
     * purchase with its 409 answer, a restored purchase) is kept: it stays in force until the server
     * or the store says otherwise. GUESS: no other state of a check exists here.
     */
    fun resetAccountCheck() {
        setLoading(false)
    }

    fun checkAccount(action: () -> Unit) {
        resetAccountCheck()
        debug("$logTag check start")

        // Guests run the action immediately; signed-in users first go through ensureSignedIn.
        if (!isSignedIn()) {
            debug("$logTag check guest mode, executing action")
            action()
        } else {
            findActivity().ensureSignedIn({ true }) {
                debug("$logTag sign in success")
                action()
            }
        }
    }

    fun processImportStatuses(active: Boolean) {
        val preferences = userPrefs()

        if (canImportPdf()) {
            val pdfImportStatus = try {
                // An empty JSON object "{}" counts as no stored status, so it is never parsed into
                // an ImportStatus.
                preferences.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }?.let {
                    it.fromJson(object : TypeToken<ImportStatus>() {}, "") as ImportStatus?
                }
            } catch (t: Throwable) {
                // A CancellationException is rethrown so that coroutine cancellation still
                // propagates; any other parse failure is logged and the stored status is treated
                // as absent.
                if (t is CancellationException) throw t
                logException(6, t)
                null
            }

            // Only statuses that were blocked by the upgrade are rewritten. A successful import
            // just loses its action, while any other command gets a retry action and an "unlocked"
            // message.
            if (pdfImportStatus != null && pdfImportStatus.needsUpgrade) {
                if (pdfImportStatus.command == "cmdPdfImportSuccess") {
                    pdfImportStatus.action = null
                } else {
                    pdfImportStatus.action = FileAction.RETRY
                    pdfImportStatus.message = localizedFormat(
                        R.string.s_unlocked,
                        "${AppConfig.appName} ${if (unlockedProPlus()) localizedString(R.string.pro_plus) else localizedString(R.string.pro_untranslated)}"
                    )
                }
                // The rewritten status is written back before its command event is sent, so
                // listeners reading the preference see the updated action and message.
                preferences.putJson("prefsKeyPdfImportStatus", pdfImportStatus, null)
                Event(pdfImportStatus.command).send(0L)
            }
        }

        if (canConvertFiles()) {
            val convertStatus = try {
                preferences.getString("prefsKeyConvertStatus", null)?.takeIf { it != "{}" }?.let {
                    it.fromJson(object : TypeToken<ImportStatus>() {}, "") as ImportStatus?
                }
            } catch (t: Throwable) {
                // The same cancellation rule as for the PDF import status applies here.
                if (t is CancellationException) throw t
                logException(6, t)
                null
            }

            if (convertStatus != null && convertStatus.needsUpgrade) {
                if (convertStatus.command == "cmdPdfImportSuccess") {
                    convertStatus.action = null
                } else {
                    convertStatus.action = FileAction.RETRY
                    convertStatus.message = localizedFormat(
                        R.string.s_unlocked,
                        "${AppConfig.appName} ${if (unlockedProPlus()) localizedString(R.string.pro_plus) else localizedString(R.string.pro_untranslated)}"
                    )
                }
                preferences.putJson("prefsKeyConvertStatus", convertStatus, null)
                Event(convertStatus.command).send(0L)
            }
        }

        // done() runs before onPurchaseStateRefreshed, so the purchase flow is marked finished
        // before callers react to the refreshed state.
        done()

        onPurchaseStateRefreshed(active)
    }

    /**
     * Buys [details] in place of [oldPurchase] (a store subscription update: the old subscription is
     * replaced, not bought alongside). [isRetry] is not read here (GUESS: the retry flag of the
     * receipt flow; the update itself is the same).
     */
    fun replacePurchase(oldPurchase: Purchase, details: SkuDetails, isRetry: Boolean) {
        val host = findActivity() ?: return done()
        setupBilling { billingHelper?.launchBillingFlow(host, details, oldPurchase) }
    }

    /** A link in the upgrade screen's texts (e.g. "powered by" credits): opened in the app's web view. */
    class LinkClickHandler(private val activity: Activity) : (String) -> Unit {
        override fun invoke(url: String) {
            activity.startActivity<com.dorderio.app.activity.WebContainerActivity>("text" to url)
        }
    }

    fun refreshPurchaseState() {
        // Any cancelled or on-hold order, an active subscription, or a known purchase means the
        // state is not reported as active; the flag passed on is the negation.
        val willReturnToLic = cancelledOrderIds.isNotEmpty() || accountHoldOrderIds.isNotEmpty() || isSubscribed || !purchases.isNullOrEmpty()
        processImportStatuses(!willReturnToLic)
    }
}

/** The user's pro plus plan is unlocked and active (the "Pro Plus" vs "Pro" wording of unlock messages). */
fun unlockedProPlus(): Boolean = isProPlusActive

/** The user's plan lets them import PDFs (a status blocked by the upgrade may be marked unlocked). GUESS: as canAccessPdf. */
fun canImportPdf(): Boolean = canAccessPdf

/** The user's plan lets them convert files to PDF designs. GUESS: the same PDF access as [canImportPdf]. */
fun canConvertFiles(): Boolean = canAccessPdf

/** The background remover is offered with the user's plan (see canUseBackgroundRemoverForPlan). */
fun canRemoveBackground(): Boolean = canUseBackgroundRemoverForPlan

/** The user has filled in an automation before (its values are kept under "prefsKeyAutomationCache"). GUESS. */
fun usesAutomation(): Boolean = userPrefs.contains("prefsKeyAutomationCache")

/** Millions of Shutterstock images (see [getShutterstockCount]). */
fun shutterstockMillions(defaultIfZero: Boolean): Int = getShutterstockCount(defaultIfZero)

/** Reads the account again (see [refreshAccount]): [onStart] first, then [onDone] or [onFail]. */
fun Activity?.refreshAccountInfo(onStart: () -> Unit, onDone: () -> Unit, onFail: () -> Unit) {
    onStart()
    refreshAccount(this) { success -> if (success) onDone() else onFail() }
}

/** Runs [then] when a user is signed in and [check] allows it. GUESS: no further session check. */
fun Activity?.ensureSignedIn(check: () -> Boolean, then: () -> Unit) {
    if (isSignedIn() && check()) then()
}
