/*
 * Tells, on each call, whether any automation-enabled format category exists. The repository is
 * read only if isAutomationEnabledForAndroid holds.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isAutomationEnabledForAndroid
import com.dorderio.app.utilities.isGridsMicroApp
import com.dorderio.app.utilities.isGridsOrWattpadFlavor

val TemplateCollectionHasAutomatedFormats = {
    isAutomationEnabledForAndroid &&
    Dorderio.formatsRepository.getCategories().asSequence()
        .filter(TemplateCollectionAutomationEnabled)
        .run {
            when {
                // Reads as !hasMicroAppFlavor || (isGridsOrWattpadFlavor && !isGridsMicroApp).
                // Only when this fails must categories also be relevant to the app.
                !hasMicroAppFlavor || isGridsOrWattpadFlavor && !isGridsMicroApp -> this

                else -> filter(TemplateCollectionRelevantToApp)
            }
        }
        .count() > 0
}
