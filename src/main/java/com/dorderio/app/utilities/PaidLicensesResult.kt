/*
 * Holds the license-to-asset map, assets and request params so a later call forwards them
 * unchanged to sendLicensesResult.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

internal class PaidLicensesResult(
    private val payment: LicensePayment,
    private val assetsByLicenseId: Map<String, Set<BrandKitAsset>>,
    private val assets: List<BrandKitAsset>,
    private val joParams: JSONObject
) : () -> Unit {
    override fun invoke() {
        payment.sendLicensesResult(assetsByLicenseId, assets, joParams)
    }
}
