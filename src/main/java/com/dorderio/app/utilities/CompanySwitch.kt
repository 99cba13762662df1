package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Company

/**
 * Switches the active company to [companyId] ([company] = the cached one) through [changeCompany]
 * and tells [onAfter] whether it worked; on success the caller carries on itself (the main screen
 * is not restarted).
 */
fun Context.switchCurrentCompany(companyId: Long, company: Company?, onAfter: (Boolean) -> Unit) =
    changeCompany(companyId, emptyArray(), company, onFailure = { onAfter(false) }) {
        onAfter(true)
        true
    }

/** [showNotPartOfCompany] on this context (changeCompany's form: the company left the user's list). */
fun Context.showNotPartOfCompany(domain: String) = showNotPartOfCompany(this, domain)

/**
 * After the active company changed: the data cached for the previous company (its companies,
 * designs, folders, templates ...) is dropped, so the screens read the new company's (GUESS), and
 * the formats, which depend on the selected company, are fetched for it ([changeCompanyFormats]).
 */
suspend fun refreshDataCache() {
    com.dorderio.app.model.Cache.clearCaches(false)
    changeCompanyFormats()
}
