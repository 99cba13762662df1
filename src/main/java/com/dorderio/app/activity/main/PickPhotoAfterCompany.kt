/*
 * Refetches the company while a processing dialog is shown, then opens the photo picker with the
 * project's external reference, or shows an error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showError
import com.dorderio.presentations.R

internal suspend fun DesignEditorActivity.pickPhotoAfterCompany(replacingId: String, background: Boolean, silentUpdate: Boolean) {
    showProgressDialog(R.string.processing)

    val company = repository.fetchCompany(forceRefresh = true).first

    // The picker or error appears only when dismissProgressDialog returns true, and the error is
    // chosen when no company came back.
    if (dismissProgressDialog()) {
        if (company != null) {
            showPhotoPicker(replacingId, background, silentUpdate, project?.externalReference)
        } else
            showError()
    }
}
