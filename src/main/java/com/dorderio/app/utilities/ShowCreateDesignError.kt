/*
 * Hides the main progress, then shows either a connection-check suggestion or a contact-support
 * error dialog.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

internal fun showCreateDesignError(fragment: Fragment, timeoutOrHostNotFound: Boolean, reason: String) {
    // A timeout or unknown host gets the connection hint. Any other failure gets the
    // template-creation failure message.
    if (timeoutOrHostNotFound) {
        hideMainProgress(fragment)
        fragment.activity?.showSuggestContactDialog(reason, getTextResource(R.string.please_check_your_connection))
    } else {
        hideMainProgress(fragment)
        fragment.activity?.showContactErrorDialog(reason, message = R.string.failed_to_create_project_from_template_please_contact_s)
    }
}
