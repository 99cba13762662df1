/*
 * Licenses a single item by posting its purchase JSON to the payment endpoint, then turns the
 * reply's "info" array into brand kit assets. On success the assets get the item's thumbnail size
 * and go into the context's cache, and then they are checked for emptiness, the expected type and
 * source URLs. Each failure surfaces as an ApiException that carries the request params, the raw
 * result and, in most cases, a message key. The top-level parser lambda maps one asset JSON to an
 * asset by its "type" field.
 */
package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.SizedBrandKitAsset
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.utilities.ExpectingTypeFilter
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.mapTo
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.AppLogger
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toLowerCaseUS
import java.util.concurrent.CancellationException
import org.json.JSONArray

/**
 * Yields null when parseType returns null for the "type" string; getString throws if "type" is
 * missing.
 */
val obtainLicenseAssetParser: ((JSONObject) -> BrandKitAsset?) = { joAsset ->
    val type = joAsset.getString("type").let(BrandKitAssetType::parseType)
    type?.parseAsset(joAsset, true)
}

suspend fun Repository.obtainLicense(licenseable: Licenseable, brandKitContext: BrandKitContext = BrandKitContext.USER_ASSETS, expectingType: BrandKitAssetType? = null): List<BrandKitAsset> {
    val params = JSONObject().apply {
        put("items", JSONArray().put(licenseable.joPurchase))

        // The assignment fields are sent only when an active company exists, so without one the
        // request carries only "items".
        getActiveCompany()?.let {
            put("assign_to", if (brandKitContext.isCompany) "company" else "membership")
            put("company_domain", it.domain)
        }
    }

    val result = api.send<Any?>("payment/gateway/stripe/process", params.toRequestBody(), ServerConfig.baseUrl)
    val code = result.code
    val body = result.body

    // Success needs both a code below 300 and a JSON object body; any other combination falls
    // through to the error branches below.
    if (code < 300 && body is JSONObject) {
        try {
            val assets = body.getJSONArray("info").mapTo(ArrayList<BrandKitAsset>()) { BrandKitAsset.fromJson(it) }

            // Example: with a thumbnail size of 200x150, a sized first asset becomes 200x150 and
            // so does the second asset if it is an image. If the first asset is not sized but is
            // an image, that first one is resized instead.
            licenseable.thumbSize?.let { size ->
                // A sized asset in first place takes the thumbnail size, and so does the image following it
                var asset = assets.firstOrNull()
                if (asset is SizedBrandKitAsset) {
                    asset.size.width = size.currentWidth
                    asset.size.height = size.currentHeight
                    asset = assets.getOrNull(1)
                }
                (asset as? BrandKitImage)?.size?.let {
                    it.width = size.currentWidth
                    it.height = size.currentHeight
                }
            }

            // Caching happens before validation, so assets that fail the checks below are still in
            // the cache when the exception is thrown.
            brandKitContext.addToCache(assets, true)

            // A missing URL is only recorded here and is thrown last, so an empty result or a
            // wrong type is reported in preference to it.
            var missingSource = false
            assets.forEach { asset ->
                val url = when (asset) {
                    is SizedBrandKitAsset -> asset.url
                    is BrandKitImage -> asset.url
                    else -> null
                }
                if (url.isNullOrEmpty()) missingSource = true
            }

            if (assets.isEmpty())
                throw ApiException(Exception("Unexpected marketplace API result (returned 0 licenses) for license $params, result $body"), params, result, "marketplace_api_error_missing_license")

            // Fails only when no asset at all matches the expected type. An IMAGE expectation gets
            // its own message key.
            if (expectingType != null && assets.none(ExpectingTypeFilter(expectingType))) {
                val messageKey = when (expectingType) {
                    BrandKitAssetType.IMAGE -> "marketplace_api_error_wrong_type"
                    else -> "marketplace_api_error_unexpected_type"
                }
                // The endpoint name falls back from the provider format to contentType and then to
                // "vector", and the message reports the kind of the first asset.
                throw ApiException(Exception("Unexpected marketplace API result (wrong type for item loaded from ${licenseable.joPurchase.optJSONObject("provider_data")?.optStringNull("format") ?: licenseable.contentType ?: "vector"}s endpoint, expecting ${expectingType.nameLowercase} but got ${assets.first().kind.toLowerCaseUS()}) for license $params, result $body"), params, result, messageKey)
            }

            if (missingSource)
                throw ApiException(Exception("Unusable marketplace API result (missing source URL) for license $params, result $body"), params, result, "marketplace_api_error_missing_source")

            return assets
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The ApiExceptions thrown by the checks above keep their message keys, while other
            // failures, such as JSON errors, are wrapped without a key.
            if (e is ApiException)
                throw e
            else
                throw ApiException(e, params, result)
        }
    }

    if (body is JSONObject) {
        val e = Exception("payment/gateway/stripe/process failed with $code - $body ### params $params")

        AppLogger.logError(e)

        throw ApiException(e, params, result, "marketplace_license_error")
    } else {
        // A null body is reported as "null", and surrounding quotes are stripped before escaping
        // so a string body reads cleanly in the message.
        val error = body ?: "null"
        val jsonError = JsonHelper.escape(error.toString().removeSurrounding("\""))
        val e = Exception("payment/gateway/stripe/process failed with $code - $jsonError ### params $params")

        AppLogger.logError(e)

        throw ApiException(e, params, result, "marketplace_license_error")
    }
}
