/*
 * Hides the progress indicator and, when an activity is attached, shows a contact-error dialog for
 * the failed duplication.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.showContactErrorDialog

internal suspend fun Projects.showDuplicateError(error: Throwable?) {
    setMainProgressVisibility(View.GONE)
    activity?.showContactErrorDialog("duplicate_video", error)
}
