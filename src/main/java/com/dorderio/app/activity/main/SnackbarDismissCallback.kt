/*
 * On dismissal, clears the activity's saveSnackbar reference and then removes itself from the
 * snackbar's callbacks.
 */
package com.dorderio.app.activity.main

import com.google.android.material.snackbar.Snackbar

class SnackbarDismissCallback(private val activity: DesignEditorActivity) : Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        activity.run {
            saveSnackbar = null
        }
        transientBottomBar?.removeCallback(this)
    }
}
