/*
 * Shows a contact-error dialog keyed by target and status, so "company" and 404 give
 * auto_create_company_404, and finishes the activity once the dialog is dismissed.
 */
package com.dorderio.app.activity

import com.dorderio.app.utilities.showContactErrorDialog

internal fun TemplateAutomationActivity.showMajorError(target: String, status: Int) {
    showContactErrorDialog("auto_create_${target}_$status", onDismiss = {
        finish()
    })
}
