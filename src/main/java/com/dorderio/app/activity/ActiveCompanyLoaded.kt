/*
 * Forwards the fetched placeholder sections to onDataFetched with activeCompany, without the null
 * checks that onCompanyLoaded applies.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholderSection
import com.dorderio.app.utilities.activeCompany

internal fun TemplateAutomationActivity.onActiveCompanyLoaded(tempSections: List<TemplatePlaceholderSection>) {
    onDataFetched(tempSections, activeCompany)
}
