/*
 * Returns every format only when showAll is set and isWattpadFlavor holds; otherwise returns the
 * repository's standard formats.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.utilities.isWattpadFlavor

suspend fun TemplatesOverview.refreshFormats() =
        if (showAll && isWattpadFlavor) formatsRepository.getAllFormats() else FormatsRepository.getStandardFormats(formatsRepository)
