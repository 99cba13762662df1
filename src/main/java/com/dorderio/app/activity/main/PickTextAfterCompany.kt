/*
 * Refreshes the company record behind a progress dialog, then continues with the text-picking flow
 * or shows the company error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showCompanyError
import com.dorderio.presentations.R

suspend fun DesignEditorActivity.pickTextAfterCompany(replacing: Boolean, silentUpdate: Boolean) {
    showProgressDialog(R.string.processing)
    val (company, _) = repository.fetchCompany(forceRefresh = true)

    // Nothing further happens when dismissProgressDialog returns false.
    if (dismissProgressDialog())
        if (company != null)
            showProgressSuper(replacing, silentUpdate, project?.externalReference)
        else
            showCompanyError()
}
