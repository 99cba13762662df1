/*
 * Predicate matching ads whose type equals "upgrade" exactly, compared case-sensitively.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Ad

object CleanOurAdsUpgradeFilter : (Ad) -> Boolean {

    override fun invoke(ad: Ad) = ad.type == "upgrade"

}
