/*
 * Reloads the selected restricted template from the API and puts the fresh copy wherever it is
 * held. The JSON result is prepared, parsed into a RestrictedTemplate, stored as
 * restrictedTemplate and swapped into each cached template list. Then, on the UI dispatcher, a
 * cmdRestrictedTemplateLoaded event is sent, the items are updated and any pending lastTemplateId
 * is resolved. A null result from the call or from parsing shows an error instead, and
 * finishRefresh runs on every path.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.uiDispatcher
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

internal suspend fun Templates.fetchBrandingTemplatePages() {
    // restrictedTemplate must be set before this is called. The company id is the fixed literal
    // only when showAll and the flavor flag are both true; otherwise it is activeCompanyId.
    api.fetchTemplate(restrictedTemplate!!.id, companyId = if (showAll && isWattpadFlavor) "dorderio" else activeCompanyId).result?.let {
        RestrictedTemplate.prepareJson(it)
        it.toString().fromJson(BrandingTemplateTypeToken(), "")
    }?.let { template ->
        restrictedTemplate = template

        // Only the first cached copy in each list is replaced
        Cache.templateLists.values.forEach {
            val i = it.indexOfFirst { cached -> (cached as? RestrictedTemplate)?.id == template.id }

            if (i > -1)
                it[i] = template
        }

        withContext(uiDispatcher) {
            Event("cmdRestrictedTemplateLoaded", template).send(0L)

            updateItems()

            // A pending lastTemplateId is cleared either way. A matching id opens the template at
            // its index in items and returns early, while a different id shows an error toast.
            if (lastTemplateId != null) {
                if (template.id == lastTemplateId) {
                    lastTemplateId = null

                    lastItemId = template.id

                    openTemplate(null, items.indexOf(template), template)

                    finishRefresh()

                    return@withContext
                } else {
                    lastTemplateId = null

                    toast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                }
            }

            finishRefresh()
        }
    } ?: withContext(uiDispatcher) {
        showError()
        finishRefresh()
    }
}
