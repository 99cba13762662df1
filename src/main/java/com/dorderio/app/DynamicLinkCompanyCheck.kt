package com.dorderio.app

import com.dorderio.app.model.Company
import com.dorderio.app.utilities.handleCompanyDomain

/**
 * Opens the company domain flow only when validation reports false.
 */
internal class DynamicLinkCompanyCheck(private val activity: LandingActivity, private val company: Company) : (Boolean) -> Unit {
    override fun invoke(validated: Boolean) {
        if (!validated)
            activity.handleCompanyDomain(company.domain)
    }
}
