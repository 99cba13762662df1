/*
 * Predicate matching only ads whose app is App.WE_BRAND.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Ad

object CleanOurAdsWeBrandFilter : (Ad) -> Boolean {

    override fun invoke(ad: Ad) = ad.app == App.WE_BRAND

}
