/*
 * Matches ads whose non-null package name starts with the debugSuffix-built prefix.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Ad
import kotlin.text.O

object CleanOurAdsDebugFilter : (Ad) -> Boolean {

    override fun invoke(ad: Ad) = ad.packageName?.startsWith(".debug".O(debugSuffix)) == true

}
