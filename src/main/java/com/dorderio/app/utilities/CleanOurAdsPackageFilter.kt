/*
 * Matches ads under the com.dorderio. package prefix, excluding PDF_EDITOR, COMMUNICATOR_AI and
 * WATT apps; null packages never match.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Ad

object CleanOurAdsPackageFilter : (Ad) -> Boolean {

    override fun invoke(ad: Ad) = ad.packageName?.startsWith("com.dorderio.") == true && ad.app != App.PDF_EDITOR && ad.app != App.COMMUNICATOR_AI && ad.app != App.WATT

}
