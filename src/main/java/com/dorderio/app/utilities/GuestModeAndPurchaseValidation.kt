/*
 * Shows a guest-mode consent dialog that leads to a guest login, keeps a saved format ordering for
 * each id in user preferences, and records an in-app purchase before sending it to the server for
 * validation. enterGuestMode inflates its dialog view and chooses between checkbox rows and a
 * single disclaimer. It calls doGuestLogin only after the continue checks pass. saveFormatOrder
 * and loadFormatOrder share the key "userPrefsKeyFormatOrder" followed by the id. validateOnServer
 * writes order and product records to preferences first, then builds a JSON request, which it
 * either hands to processPayment or drops after showing an error dialog for a business product.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.InAppNotification
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.test.register
import com.dorderio.app.utilities.test.settings
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.editor
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putList
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.stringSet
import com.dorderio.core.util.LinkSpanHelper
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.alertCompatCustomTitle
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.alertCompatShow
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.inflateToDecor
import com.dorderio.core.util.logException
import com.dorderio.presentations.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * Once continue is accepted, runs doGuestLogin with forImmediateAction and andDo. onDismiss runs
 * when the dialog closes without acceptance, or right away when alertCompatShow returns null.
 * manualAccept changes behaviour only in cautious mode.
 */
fun ToolbarActivity.enterGuestMode(forImmediateAction: Boolean = false, manualAccept: Boolean = false, onDismiss: (() -> Unit)? = null, andDo: () -> Unit) {
    val cautious = isCautiousMode

    val v = inflateToDecor(R.layout.dialog_guest_mode, this)
    val cbTerms: CompoundButton = v.findViewById(R.id.cbTerms)
    val cbPrivacy: CompoundButton = v.findViewById(R.id.cbPrivacy)
    // The safe cast gives null when this view is missing, so later reads of cbConfirmedAllRights
    // use null-safe calls.
    val cbConfirmedAllRights = v.findViewById<View>(R.id.cbConfirmedAllRights) as? CompoundButton
    val tvTerms: TextView = v.findViewById(R.id.tvTerms)
    val tvPrivacy: TextView = v.findViewById(R.id.tvPrivacy)

    // Both boxes start checked unless a cautious user has to tick them manually
    val check = !cautious || !manualAccept

    // Passes the checkboxes to the register and importPdf objects before their checked state is
    // set.
    register.checkBox.terms.set(cbTerms)
    register.checkBox.privacy.set(cbPrivacy)
    importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)

    // With cautious and manualAccept both true, the boxes start unchecked. Every other combination
    // starts them checked.
    cbTerms.isChecked = check
    cbPrivacy.isChecked = check

    if (cautious) {
        // The member Context.getString would shadow the helper here, hence the qualified calls
        tvTerms.text = if (isPdfFlavor) {
            // The replace targets every "</span>" in the formatted terms string, so the extra line
            // lands inside each span. If the string has no span, nothing is added.
            fromHtml(com.dorderio.core.base.getString(R.string.i_accept_the_s_terms_of_service, AppInfo.termsOfServiceUrl())
                .replace("</span>", "<br/>${getTextResource(R.string.i_wont_use_the_app_for_illegal_purposes_etc)}</span>"))
        } else {
            fromHtml(com.dorderio.core.base.getString(R.string.i_accept_the_s_terms_of_service, AppInfo.termsOfServiceUrl()))
        }
        tvPrivacy.text = fromHtml(com.dorderio.core.base.getString(R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out, AppInfo.privacyPolicyUrl()))
        // Each tapped link opens WebContainerActivity with the link in the "text" extra. If the
        // view's context is null, nothing starts.
        LinkSpanHelper.addLinks(this, tvTerms) { link -> tvTerms.context?.startActivity<WebContainerActivity>("text" to link) }
        LinkSpanHelper.addLinks(this, tvPrivacy) { link -> tvPrivacy.context?.startActivity<WebContainerActivity>("text" to link) }
        // Tapping anywhere in the row toggles its checkbox, not only the box itself.
        v.findViewById<View>(R.id.llTerms).setOnClickListener { cbTerms.toggle() }
        v.findViewById<View>(R.id.llPrivacy).setOnClickListener { cbPrivacy.toggle() }
    } else {
        // Outside cautious mode there are no boxes to tick. Pressing continue counts as accepting
        // the linked disclaimer.
        v.findViewById<View>(R.id.llTerms).visibility = View.GONE
        v.findViewById<View>(R.id.llPrivacy).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvDisclaimer).apply {
            text = fromHtml(com.dorderio.core.base.getString(R.string.by_continuing_you_agree_to_the_s1_terms_of_service_and_s2_privacy_policy, AppInfo.termsOfServiceUrl(), AppInfo.privacyPolicyUrl()))
            visibility = View.VISIBLE
            LinkSpanHelper.addLinks(this@enterGuestMode, this) { link -> context?.startActivity<WebContainerActivity>("text" to link) }
        }
    }

    // Set only when the continue checks pass. The dismiss listener reads it so that onDismiss
    // fires only for cancel or any other close.
    var accepted = false
    alertCompatShow(alertCompatCustomTitle(R.string.continue_as_guest, v) {
        Analytics.logEvent("Guest mode terms", true, true)
        positiveButton(R.string.action_continue) {
            // Outside cautious mode both values are true whatever the checkboxes show.
            val termsAccepted = !cautious || cbTerms.isChecked
            val privacyAccepted = !cautious || cbPrivacy.isChecked

            if (termsAccepted && privacyAccepted) {
                accepted = true

                // Comparing with false means a null cbConfirmedAllRights skips this prompt. The
                // prompt's OK button still calls doGuestLogin, so the prompt reminds the user
                // without blocking the login.
                if (cautious && isPdfFlavor && cbConfirmedAllRights?.isChecked == false) {
                    alertCompatShow(
                        alertCompat(getTextResource(R.string.please_confirm_all_rights_to_all_fonts_and_images), null) {
                            positiveButton(android.R.string.ok) {
                                doGuestLogin(forImmediateAction, andDo)
                            }
                        }
                    )
                } else {
                    doGuestLogin(forImmediateAction, andDo)
                }
            } else {
                // accepted stays false, so a later dismissal still runs onDismiss.
                toast(R.string.you_have_to_accept_the_terms_of_service_and_privacy_policy)
            }
        }
        negativeButton(android.R.string.cancel) {}
    })?.setOnDismissListener {
        if (!accepted) onDismiss?.invoke()
    } ?: onDismiss?.invoke()
}

fun LifecycleCoroutineScope.markInAppNotificationsAsRead(
    notifications: List<InAppNotification>,
    spid: Int
): Job = launch(defaultDispatcher) {
}

/**
 * newOrder is written as a list under a key derived from id. Saving again for the same id replaces
 * the earlier order. apply() writes in the background.
 */
fun saveFormatOrder(id: String, newOrder: List<String>) {
    userPrefs.edit().putList(
        "userPrefsKeyFormatOrder$id",
        newOrder,
        object : TypeToken<List<String>>() {}
    ).apply()
}

/** The order saved for [id] by [saveFormatOrder]; empty when none was saved. */
fun loadFormatOrder(id: String): MutableList<String> =
    userPrefs.getString("userPrefsKeyFormatOrder$id", null)
        ?.let { com.google.gson.Gson().fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }
        ?.toMutableList() ?: mutableListOf()

/**
 * Records the purchase locally and sends it to the server for validation.
 */
fun Purchase.validateOnServer(
    context: Context?,
    productDetails: SkuDetails?,
    isSubscription: Boolean,
    onComplete: (ApiResponse<*>) -> Unit
) {
    // The order id is stored under both the subscription and one-off keys below and is sent to the
    // server later.
    val orderId = getOrderId(this)
    // Falls back to the SKU from productDetails when the purchase lists none, and stays null if
    // both are missing.
    val product = skus.firstOrNull() ?: productDetails?.sku

    // Subscription order ids and one-off order ids are kept in separate preference string sets.
    if (isSubscription) {
        val orderIds = getOrderIds() + orderId
        getUserPreferences().putStringSet("prefsKeyOrderIds", orderIds)
    } else {
        val orderIdsForOneOffs = getUserPreferences().stringSet("prefsKeyOneOffOrderIds") + orderId
        getUserPreferences().putStringSet("prefsKeyOneOffOrderIds", orderIdsForOneOffs)
    }

    // These records are written before any server check. They remain even if validation fails or
    // the business branch below returns early.
    val purchasedProducts = getPurchasedProducts() + skus
    prefs(null).putStringSet("prefsKeyPurchasedProducts", purchasedProducts)

    prefs(null).putString("prefsKeyProductFor_$orderId", product)

    val joParams = JSONObject()
        .put("order_id", orderId)
        .put(if (isSubscription) "subscription_id" else "product_id", product)
        .put("purchase_token", purchaseToken)
        .put("package_name", com.dorderio.core.base.packageName.removeSuffix(".debug"))

    // Prices are added only when productDetails matches one of the purchase's SKUs. Micros are
    // divided by one million, so 4990000 becomes "4.99" and an introductory amount of 0 becomes
    // "0.0".
    if (productDetails != null && skus.contains(productDetails.sku)) {
        joParams
            .put("currency", productDetails.priceCurrencyCode)
            .put("full_price", (productDetails.priceAmountMicros / 1_000_000.0).toString())
            .put("introductory_price", (productDetails.introductoryPriceAmountMicros / 1_000_000.0).toString())
    }

    // Business products are recognised by ".business." in their id. A null product skips this
    // whole branch.
    if (product?.contains(".business.") == true) {
        val company = currentCompany

        if (company != null) {
            // A non-null trial expiry counts as a pending plan, which lets the purchase through
            // even without a business parent.
            val hasPendingPlan = company.customizationTrialExpiryMs != null
            val companyId = company.companyId

            // A business purchase must not be applied to a workspace that was not created from company customization
            if (!hasPendingPlan && company.getBusinessParent() == null) {
                // This branch returns without calling processPayment, so onComplete is never
                // invoked for this purchase.
                logException(Exception("Business subscription purchased but current workspace $companyId is not created from company customization"))

                showDialog(
                    context?.getActivity()?.alertCompat(
                        getString(R.string.something_went_wrong_please_contact_s, getTextResource(R.string.premium_at_app_com)),
                        null
                    ) {
                        // The positive button acts on this purchase and its orderId. The cancel
                        // button is added only when productDetails is of subscription type.
                        positiveButton(getString(R.string.contact_s, AppInfo.supportEmail), ValidateOnServerWorkspaceAction(context, this@validateOnServer, orderId))
                        if (productDetails?.type == BillingClient.SkuType.SUBS)
                            negativeButton(R.string.cancel_subscription, ValidateOnServerProductAction(context, product))
                    },
                    positiveButtonTestKey = feedback.button.contact.key,
                    negativeButtonTestKey = settings.button.downgrade.key,
                )

                return
            }

            // When there is no current company, a business purchase is sent without these two
            // fields.
            joParams.put("company_domain", company.domain)
            joParams.put("company_id", companyId)
        }
    }

    // Sends the assembled parameters as a Google payment. onComplete receives the resulting
    // ApiResponse.
    joParams.processPayment(PaymentMethod.GOOGLE, onComplete)
}
