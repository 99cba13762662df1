package com.dorderio.app

import com.dorderio.app.model.Company
import com.dorderio.app.utilities.showNotPartOfCompany

/**
 * Tells the user they are not part of the company only when validation reports false.
 */
internal class DynamicLinkCompanyCheck(private val activity: LandingActivity, private val company: Company) : (Boolean) -> Unit {
    override fun invoke(validated: Boolean) {
        if (!validated)
            activity.showNotPartOfCompany(company.domain)
    }
}
