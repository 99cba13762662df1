/*
 * Stores the chosen brand kit context on the payment and relabels its add-to-assets button to name
 * workspace or personal assets.
 */
package com.dorderio.app.utilities

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

internal class ContextLabelUpdater(private val payment: LicensePayment) : (BrandKitContext) -> Unit {
    override fun invoke(it: BrandKitContext) {
        payment.brandKitContext = it

        // The button may be null, in which case only the context is stored.
        payment.addToAssetsButton?.text =
            getString(R.string.add_to_s, getTextResource(if (it.isCompany) R.string.workspace_assets else R.string.my_assets))
    }
}
