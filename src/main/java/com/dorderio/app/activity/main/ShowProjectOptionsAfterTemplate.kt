/*
 * Loads the restricted template for the project's template behind a loading dialog, then shows
 * project options.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

internal suspend fun DesignEditorActivity.showProjectOptionsAfterTemplate() {
    showProgressDialog(R.string.loading)

    // The project must be non-null here, or the !! throws.
    val response = repository.fetchUserProfile(project!!.template)
    restrictedTemplate = withContext(defaultDispatcher) {
        // Parsing runs on defaultDispatcher, and a null response.data sets restrictedTemplate to
        // null.
        response.data?.toString()?.let { it.fromJsonOrNull(EditorRestrictedTemplateTypeToken(), "") }
    }

    // Options are shown only when dismissProgressDialog returns true.
    if (dismissProgressDialog())
        showProjectOptions()
}
