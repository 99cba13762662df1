/*
 * Fetches the billing management URL behind a progress dialog, then opens it, or shows an error
 * when none is returned.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.openUrl
import com.dorderio.presentations.R

internal suspend fun SettingsActivity.openBillingManagement() {
    showProgressDialog(R.string.loading)
    val demoUrl = repository.fetchBillingManagementUrl()

    // Nothing is opened unless dismissProgressDialog returns true.
    if (dismissProgressDialog()) {
        if (demoUrl != null)
            openUrl(demoUrl, *App.packageNames())
        else
            showErrorMessage()
    }
}
