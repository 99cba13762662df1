/*
 * Extension functions that show subscription-hold and licence-added dialogs, look up a billing
 * flavor and a language without blocking, and obtain licences for purchased media. Both numbered
 * obtainLicense overloads follow the same path. If no brand kit context was given, the user is in
 * a company flow and "assets_manage" is enabled, they first open the context picker and then
 * re-enter themselves with the chosen context. Otherwise they move to the IO dispatcher, using the
 * personal editor assets when the context is null. Results come back through callbacks rather than
 * return values.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Language
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchIo
import com.dorderio.core.util.showNonCancelable
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject


/**
 * Builds an alert whose message includes the app name and returns the result of showNonCancelable,
 * which may be null.
 */
fun Context.showAccountHoldDialog(product: String): AlertDialog? {
    return (
        alertCompat(
            com.dorderio.core.base.getString(R.string.your_play_store_account_payments_are_on_hold_s_etc, AppInfo.getAppName()),
            getTextResource(R.string.attention)
        ) {
            // Opens the Play Store page where the held subscription's payment can be fixed
            positiveButton(android.R.string.ok, AccountHoldOpenListener(this@showAccountHoldDialog, product))
            negativeButton(android.R.string.cancel, IgnoreAccountHoldListener)
        }).showNonCancelable()
}

/**
 * Only a Dorderio flavor that is not the background remover fetches the flavor, inside the
 * lifecycle scope. Every other build gets an empty string straight away, on the caller's thread.
 */
fun Context.fetchIabFlavor(callback: (String) -> Unit) {
    if (isDorderioFlavor() && !isBackgroundRemoverFlavor()) {
        getLifecycleScope().launch { callback(fetchIabFlavorSuspending()) }
    } else {
        callback("")
    }
}

/**
 * Media-based entry point that takes the purchase JSON, thumb size and content type from the
 * media. On success it converts each licensed asset back to Media, so the callback keeps the same
 * type it was given.
 */
fun <T: Activity> T.obtainLicense(media: Media, joParams: JSONObject, brandKitContext: BrandKitContext?, expectingType: BrandKitAssetType?, onError: ((T, String, Throwable, JSONObject) -> Unit)?, callback: (T, List<Media>) -> Unit) {
    // Company users pick where the licensed asset goes before it is obtained
    if (brandKitContext == null && isInCompanyFlow() && isFeatureEnabled("assets_manage"))
        // The lambda's receiver is the picked context. Because that value is non-null, the
        // recursive call skips the picker and goes to the IO branch.
        selectBrandKitContext(true, BrandKitContext.EDITOR_USER_ASSETS) {
            obtainLicense(media, joParams, this, expectingType, onError, callback)
        }
    else
        launchIo(getLifecycleScope(), ioDispatcher) {
            // A null context is resolved to the personal editor assets here, so the overload below
            // never shows the picker again. A failed licence went to onError (or the support
            // prompt) and calls nothing back.
            obtainLicense(media.joPurchase, joParams, media.thumbSize, media.contentType, brandKitContext ?: BrandKitContext.EDITOR_USER_ASSETS, expectingType, onError) { activity, assets ->
                assets?.let { callback(activity, it.map { asset -> asset.toMedia() }) }
            }
        }
}

/**
 * Confirms that a licensed asset was added, choosing the message by whether the asset is a brand
 * image or a brand element. Each outcome ends in onDismiss: at once after a toast, on dialog
 * dismissal, or at once for any other asset or null.
 */
fun Context.showLicenseAddedDialog(asset: BrandKitAsset?, onDismiss: (() -> Unit)?) {
    val brandKitContext = asset?.context
    // False whenever the asset or its context is null, so those cases use the personal message and
    // preference key.
    val isCompanyAsset = asset != null && brandKitContext != null && brandKitContext.isCompany
    // Keeps separate do-not-show-again preferences for company and personal assets. For example, a
    // company image reads "prefsKeyDoNotShowImageLicenseAddedCompany".
    val suffix = if (isCompanyAsset) "Company" else ""

    when (asset) {
        is BrandKitImage ->
            if (prefersToasts() || getUserPreferences().getBoolean("prefsKeyDoNotShowImageLicenseAdded$suffix")) {
                showToastRes(R.string.added_to_your_brand_images)
                onDismiss?.invoke()
            } else {
                val dialog = showDialogWithDoNotShowAgain(
                    "prefsKeyDoNotShowImageLicenseAdded$suffix",
                    getTextResource(R.string.added_to_your_brand_images),
                    com.dorderio.core.base.getString(
                        R.string.find_this_image_in_the_editor_by_tapping_on_images_and_then_s,
                        getTextResource(if (isCompanyAsset) R.string.workspace_assets else R.string.my_assets)
                    ),
                    null
                )

                // Here onDismiss waits for the dialog to close instead of running at once as in
                // the toast branch.
                if (dialog != null && onDismiss != null)
                    dialog.setOnDismissListener {
                        onDismiss.invoke()
                    }
            }
        is BrandKitElement ->
            if (prefersToasts() || getUserPreferences().getBoolean("prefsKeyDoNotShowElementLicenseAdded$suffix")) {
                showToastRes(R.string.added_to_your_brand_elements)
                onDismiss?.invoke()
            } else {
                val dialog = showDialogWithDoNotShowAgain(
                    "prefsKeyDoNotShowElementLicenseAdded$suffix",
                    getTextResource(R.string.added_to_your_brand_elements),
                    com.dorderio.core.base.getString(
                        R.string.find_this_element_in_the_editor_by_tapping_on_elements_and_then_s,
                        getTextResource(if (isCompanyAsset) R.string.workspace_assets else R.string.my_assets)
                    ),
                    null
                )

                if (dialog != null && onDismiss != null)
                    dialog.setOnDismissListener {
                        onDismiss.invoke()
                    }
            }
        else ->
            onDismiss?.invoke()
    }
}

/**
 * Loads all languages on the IO dispatcher and matches the code ignoring case, so "EN" finds "en".
 * The callback runs on the UI thread, and only when a match exists.
 */
fun Context.fetchLanguage(code: String, supportedOnWeb: Boolean, callback: (Language) -> Unit) {
    launchIo(getLifecycleScope(), ioDispatcher) {
        Language.getAll(weakRef.get(), false, supportedOnWeb, null)?.firstOrNull { it.code.equals(code, true) }?.let { language ->
            uiThread { callback(language) }
        }
    }
}

/**
 * Same picker-then-IO flow as the Media form, but it passes the raw list through, which may be
 * null.
 */
fun <T: Activity> T.obtainLicense(joPurchase: JSONObject, joParams: JSONObject, thumbSize: Size?, licenseContentType: String?, brandKitContext: BrandKitContext?, expectingType: BrandKitAssetType?, onError: ((T, String, Throwable, JSONObject) -> Unit)?, callback: (T, List<BrandKitAsset>?) -> Unit) {
    // Company users pick where the licensed asset goes before it is obtained
    if (brandKitContext == null && isInCompanyFlow() && isFeatureEnabled("assets_manage"))
        selectBrandKitContext(true, BrandKitContext.EDITOR_USER_ASSETS) {
            obtainLicense(joPurchase, joParams, thumbSize, licenseContentType, this, expectingType, onError, callback)
        }
    else
        launchIo(getLifecycleScope(), ioDispatcher) {
            // Passing a non-null context guarantees the picker is never shown again on this call.
            obtainLicense(joPurchase, joParams, thumbSize, licenseContentType, brandKitContext ?: BrandKitContext.EDITOR_USER_ASSETS, expectingType, onError, callback)
        }
}

/**
 * The pickers' form: no extra request parameters; [callback] runs on the activity with the
 * licensed assets, or with null when licensing failed.
 */
fun <T: Activity> T.obtainLicense(joPurchase: JSONObject, thumbSize: Size?, contentType: String?, brandKitContext: BrandKitContext?, expectingType: BrandKitAssetType?, callback: T.(List<BrandKitAsset>?) -> Unit) =
    obtainLicense(joPurchase, JSONObject(), thumbSize, contentType, brandKitContext, expectingType, { activity, _, _, _ -> activity.callback(null) }) { activity, assets -> activity.callback(assets) }
