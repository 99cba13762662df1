/*
 * Handles the company found from a deep link. A known company starts a company switch that signs
 * in on success, and null enters the app with defaults.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.changeCompany

internal class DynamicLinkCompany(private val activity: LandingActivity, private val deepLink: Uri?) : ((Company?) -> Boolean) {
    override fun invoke(company: Company?): Boolean {
        if (company != null)
            activity.changeCompany(company.companyId, emptyArray(), company, onFailure = DynamicLinkCompanyCheck(activity, company), onSuccess = DynamicLinkSignIn(activity, deepLink))
        else
            activity.enterAppWithDefaults(deepLink)

        // Reports the link as handled in both cases.
        return true
    }
}
