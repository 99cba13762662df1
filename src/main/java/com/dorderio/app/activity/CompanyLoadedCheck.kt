/*
 * Goes on loading only when the company is usable; otherwise it shows a data error and closes the
 * activity.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Company
import com.dorderio.app.model.TemplatePlaceholderSection
import com.dorderio.app.utilities.showDataError

internal fun TemplateAutomationActivity.onCompanyLoaded(company: Company?, tempSections: List<TemplatePlaceholderSection>) {
    // A null company also fails this check, and both MLS fields must be non-null.
    if (company?.mlsSearchTypes != null && company.mlsTitleFields != null)
        onDataFetched(tempSections, company)
    else {
        showDataError(this)
        finish()
    }
}
