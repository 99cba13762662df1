/*
 * On the IO dispatcher, reads the stored PDF URL list, lazily builds a Project from each entry,
 * and returns the first whose url matches, or null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.base.getObject
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

internal suspend fun getRawPdf(url: String): Project? = withContext(ioDispatcher) {
    getUserPreferences().let { userPrefs ->
        userPrefs.getObject<List<String>>("prefsKeyPdfUrls", PdfUrlsTypeToken()).asSequence()
            .map { Project.createFromUrl(it, userPrefs) }
            .firstOrNull { it?.url == url }
    }
}
