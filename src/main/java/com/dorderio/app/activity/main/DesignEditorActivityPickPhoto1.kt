/*
 * Opens the photo picker, with a null reference, when loadElementRestrictions returns true, and
 * otherwise shows an error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showError

internal suspend fun DesignEditorActivity.pickPhoto1(replacingId: String, background: Boolean, silentUpdate: Boolean) {
    val isPaid = loadElementRestrictions()

    // Both outcomes are skipped when dismissProgressDialog returns false.
    if (dismissProgressDialog()) {
        if (isPaid)
            showPhotoPicker(replacingId, background, silentUpdate, null)
        else
            showError()
    }
}
