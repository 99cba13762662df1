package com.dorderio.app.domain

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Media

/**
 * Media found in a search, with those the user already licensed replaced by their licensed items
 * (Cache.getLicensedMedia, by licence id; each added once), as the search options' withLicenses
 * does for the pickers.
 */
class GetUpdatedLicensesUseCase {

    fun updateLicenses(list: List<Media>): List<Media> {
        val licensed = Cache.getLicensedMedia()
        val result = ArrayList<Media>()
        for (media in list) {
            val owned = licensed[media.licenseId]
            if (owned != null) {
                for (item in owned.filterIsInstance<Media>())
                    if (item !in result) result.add(item)
                continue
            }
            result.add(media)
        }
        return result
    }
}
