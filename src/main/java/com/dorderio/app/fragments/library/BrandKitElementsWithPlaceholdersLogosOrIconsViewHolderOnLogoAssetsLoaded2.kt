/*
 * Fetches one page of logos and reports whether it succeeded. A JSON array result becomes a list
 * of BrandKitLogo items. Its size sets the count and has-more flags on the section's recycler
 * state. The list is stored under key 0 of the context's logo map, then results are delivered for
 * that section.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.getBrandKitLogoMap
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.mapJsonStringsTo as toModelList
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.snakeToTitle

import org.json.JSONArray

/**
 * Fetches the first page of brand kit logos and stores them in the cache.
 */
internal class BrandKitElementsWithPlaceholdersLogosOrIconsViewHolderOnLogoAssetsLoaded2(
    private val fragment: BrandKitElementsWithPlaceholders<*>,
    private val logosEndpoint: String,
    private val logosLimit: Int
) {

    /**
     * @return Whether the logos could be fetched
     */
    suspend operator fun invoke(): Boolean {
        val w = fragment.repository.request(
            logosEndpoint,
            serverConfig = ServerConfig.apiUrl()
        )

        // A JSON array is used as is. Any other non-null result is logged and fails. A null result
        // with a status below 300 (for example 204) counts as an empty page. Any other status
        // fails.
        val logos = w.result as? JSONArray ?: w.status.let { statusCode ->
            if (w.result != null) {
                Logger2.error(Exception("Weird result for $logosEndpoint $statusCode: ${NetworkErrors.describe(w.result)}"))
                null
            } else if (statusCode < 300)
                JSONArray()
            else
                null
        } ?: return false

        val d = ArrayList<BrandKitLogo>()
        // Entries whose "type" is not LOGO, compared ignoring case, map to null instead of a
        // BrandKitLogo.
        logos.toModelList(d) { if (it.optString("type").equals("LOGO", true)) BrandKitLogo(it) else null }
        val screen = Screen.BRAND_KIT_LOGOS
        // Key is the title-cased screen name plus "_company_0" or "_user_0", matching the context.
        val sectionId = "${screen.getName().snakeToTitle()}_${if (fragment.brandKitContext.isCompany) "company" else "user"}_0"
        // Counts every array entry, including ones the LOGO filter skipped.
        getRecyclerStateForKey(sectionId).setCount(logos.length())
        // A full page means more may follow: 100 entries with a limit of 100 gives true, 99 gives
        // false.
        getRecyclerStateForKey(sectionId).setHasMore(logos.length() == logosLimit)
        // Written before delivering results, so the section reads the new list.
        getBrandKitLogoMap(fragment.brandKitContext)[0L] = d
        fragment.deliverResults(sectionId, 2)

        return true
    }
}
