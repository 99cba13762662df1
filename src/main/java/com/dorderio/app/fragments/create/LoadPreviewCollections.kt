/*
 * Fetches the active company's preview collections only when a company subscription date exists.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.hasCompanySubscriptionDate

private suspend fun loadPreviewCollections() {
    if (hasCompanySubscriptionDate())
        getActiveCompany()?.fetchPreviewCollections()
}
