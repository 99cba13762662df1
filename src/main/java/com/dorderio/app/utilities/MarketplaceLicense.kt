/*
 * Sends the item to the Stripe process endpoint and turns the response into licensed brand kit
 * assets for the caller. A status of 300 or more, or a body that is not a JSON object, ends the
 * call early. Codes 400 and 402 refresh user roles, and the other failures are logged and reported
 * through onError or a support dialog, with null passed to the callback. On success the info array
 * is parsed into assets, which may take the original size, are cached and, in the editor, polled
 * until their URLs respond. Any exception thrown while processing, except cancellation, produces
 * an error toast, a null result and an "android_error" report.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizedBrandKitAsset
import com.dorderio.app.network.readableError
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger
import com.dorderio.core.util.onMain
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toLogName
import com.dorderio.core.util.toLogText
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Obtains a marketplace license for [item], stores the licensed assets and hands them to [callback].
 * On failure [callback] gets null and the problem goes to [onError], or to a support prompt without one.
 */
suspend fun <T : Activity> AsyncContext<T>.obtainLicense(
    item: JSONObject,
    joParams: JSONObject,
    originalSize: Size?,
    licenseContentType: String?,
    brandKitContext: BrandKitContext,
    assetType: BrandKitAssetType?,
    onError: ((T, code: String, Throwable, info: JSONObject) -> Unit)?,
    callback: (T, result: List<BrandKitAsset>?) -> Unit
) {
    // Read before the request, so roles are refreshed at the end only if the library was locked
    // when the call began.
    val libraryUnlocked = isLibraryUnlocked()

    // joParams is changed in place, and these added keys also appear in every logged message and
    // failure report below.
    joParams.put("items", JSONArray().put(item))

    getActiveCompany()?.let {
        joParams.put("assign_to", if (brandKitContext.isCompany) "company" else "membership")
        joParams.put("company_domain", it.domain)
    }

    val response = Dorderio.repository.request(
        "payment/gateway/stripe/process", joParams.toRequestBody(),
        ServerConfig.baseUrl(),
        authenticate = true
    )

    val statusCode = response.status
    val resultData = response.result

    // A 2xx response whose body is an array, a string or null also counts as a failure here.
    if (statusCode >= 300 || resultData !is JSONObject) {
        // These two codes are not reported as errors: the callback gets null after the role
        // refresh, whether or not that refresh succeeds.
        if (statusCode == 402 || statusCode == 400) {
            onMain { activity ->
                updateUserRoles(
                    activity,
                    onSuccess = { _, _, _ -> callback(activity, null) },
                    onError = { _, _ -> callback(activity, null) }
                )
            }
        } else if (resultData is JSONObject) {
            val e = Exception("payment/gateway/stripe/process failed with $statusCode - $resultData ### params $joParams")
            Logger.error(e)
            val reason = "marketplace_license_error"
            onMain { activity ->
                onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, response))
                    ?: activity.showSupportDialog(reason, onContact = ObtainLicenseFailure(reason, e, this@obtainLicense, joParams, response))
                callback(activity, null)
            }
        } else if (resultData != null) {
            // A string body keeps its text without the surrounding quotes, so "\"Card declined\""
            // becomes Card declined before readableError.
            val message = resultData.toString().removeSurrounding("\"")
            val e = Exception("payment/gateway/stripe/process failed with $statusCode - ${readableError(message)} ### params $joParams")
            Logger.error(e)
            val reason = "marketplace_license_error"
            onMain { activity ->
                onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, response))
                    ?: activity.showSupportDialog(reason, onContact = ObtainLicenseFailure(reason, e, this@obtainLicense, joParams, response))
                callback(activity, null)
            }
        } else {
            // With no body at all there is only a toast, with no log entry or report.
            onMain { activity ->
                showErrorToast(activity)
                callback(activity, null)
            }
        }
        // Each failure branch returns here, so the code below can treat resultData as a
        // JSONObject.
        return
    }

    val error: Throwable? = try {
        val assetsResult = ArrayList<BrandKitAsset>()
        resultData.getJSONArray("info").mapJsonObjectsTo(assetsResult) { BrandKitAsset.fromJson(this) }

        // Example: for [sized asset, image], both get originalSize. For [image, ...], only the
        // first one does, because the index moves on only after a sized asset.
        if (originalSize != null) {
            var asset = assetsResult.firstOrNull()
            if (asset is SizedBrandKitAsset) {
                asset.size.width = originalSize.width
                asset.size.height = originalSize.height
                asset = assetsResult.getOrNull(1)
            }
            (asset as? BrandKitImage)?.size?.let {
                it.width = originalSize.width
                it.height = originalSize.height
            }
        }

        // Caching happens before the reachability checks, so assets stay cached even if the pings
        // fail later.
        brandKitContext.addToCache(assetsResult, true)

        // success has three states: true keeps checking, false stops further checks, and null
        // means the activity was gone, which suppresses the callback at the later check.
        var success: Boolean? = assetsResult.isNotEmpty()
        var missingSource = false
        val isEditor = weakRef.get() is EditorActivity

        // In the editor the licensed files must be reachable before they are used
        for (asset in assetsResult) {
            // After one asset fails, the remaining assets are skipped.
            if (success == true) {
                val url = asset.getAppUrl(weakRef.get())
                if (!url.isNullOrEmpty()) {
                    if (isEditor) {
                        success = weakRef.get()?.let { activity ->
                            pingForLinkThatIsGenerating(activity, url, 45) { !isFinishing && !isDestroyed }
                        }
                    }
                } else {
                    // An empty URL only sets this flag and leaves success as true, so the fallback
                    // below is not tried for it.
                    missingSource = true
                }
                if (success != true && isEditor) {
                    // The fallback URL is tried only in the editor, and only after the primary
                    // ping has failed.
                    val fallbackUrl = asset.alternativeUrl()
                    if (fallbackUrl.isNotEmpty()) {
                        success = weakRef.get()?.let { activity ->
                            pingForLinkThatIsGenerating(activity, fallbackUrl, 45) { !isFinishing && !isDestroyed }
                        }
                    }
                }
            }
        }

        // The first match wins: empty result, then wrong type, then missing source. A wrong type
        // gets a reason only for IMAGE, so other types are just logged as a warning.
        val (reason, e) = if (assetsResult.isEmpty()) {
            "marketplace_api_error_missing_license" to Exception("Unexpected marketplace API result (returned 0 licenses) for license $joParams, result ${response.result}")
        } else if (assetType != null && assetsResult.none(ExpectingTypeFilter(assetType))) {
            // The format shown in the message comes from provider_data.format, then
            // licenseContentType, then "vector".
            val format = item.optJSONObject("provider_data")?.stringOrNull("format", null)
                ?: licenseContentType ?: "vector"
            (if (assetType == BrandKitAssetType.IMAGE) "marketplace_api_error_wrong_type" else null) to Exception(
                "Unexpected marketplace API result (wrong type for item loaded from ${format}s endpoint, expecting ${assetType.toLogName()} but got ${assetsResult.first().kind.toLogText()}) for license $joParams, result ${response.result}"
            )
        } else if (missingSource) {
            "marketplace_api_error_missing_source" to Exception("Unusable marketplace API result (missing source URL) for license $joParams, result ${response.result}")
        } else {
            null to null
        }

        if (e != null) Logger.warn(e)

        // When success is null, nothing is delivered on the main thread for this result.
        if (success != null) {
            onMain { activity ->
                callback(activity, if (success == true) assetsResult else {
                    showErrorToast(activity)
                    null
                })
                // The report follows the callback and can go with a successful result, for example
                // a missing source outside the editor.
                if (reason != null && e != null) {
                    onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, response))
                        ?: activity.showSupportDialog(reason, onContact = LicenseFailureRetryCallback(reason, e, this@obtainLicense, joParams, response))
                }
            }
        }

        // Roles are refreshed only when the library was locked at the start.
        if (!libraryUnlocked) {
            updateUserRoles(weakRef.get())
        }
        null
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine can stop, and it is never reported as an
        // error.
        if (t is CancellationException) throw t
        Logger.log(6, t)
        t
    }

    // A failure while processing runs in this order: toast, null callback, then a report through
    // onError or the support dialog.
    error?.run {
        onMain { activity ->
            showErrorToast(activity)
            callback(activity, null)
            onError?.invoke(activity, "android_error", this@run, JSONObject().putRequestAndResponse(joParams, response))
                ?: activity.showSupportDialog(onContact = LicenseAndroidErrorCallback(this@run, this@obtainLicense, joParams, response))
        }
    }
}
