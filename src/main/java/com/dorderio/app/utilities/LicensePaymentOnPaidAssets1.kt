/*
 * Rebuilds a brand kit asset from its JSON and attaches the versions of the matching paid item.
 */
package com.dorderio.app.utilities

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

internal class LicensePaymentOnPaidAssets1(
    private val payment: LicensePayment
) : Function1<JSONObject, com.dorderio.app.model.BrandKitAsset?> {
    override fun invoke(joAsset: JSONObject): BrandKitAsset? {
        // An unrecognised type yields null, and a missing type key throws from getString.
        return BrandKitAssetType.parseType(joAsset.getString("type"))?.parseAsset(joAsset, true)?.apply {
            // Inside apply, licenseId belongs to the parsed asset, and versions becomes null when
            // no payment item shares it.
            versions = payment.items.find { it.licenseId == licenseId }?.versions
        }
    }
}
