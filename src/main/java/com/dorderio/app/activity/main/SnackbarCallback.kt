/*
 * On dismissal, clears the activity's errorSnackbar and detaches itself from that snackbar.
 */
package com.dorderio.app.activity.main

import com.google.android.material.snackbar.Snackbar

class SnackbarCallback(
    private val activity: DesignEditorActivity
) : Snackbar.Callback() {

    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        activity.errorSnackbar = null
        snackbar?.removeCallback(this)
    }
}
