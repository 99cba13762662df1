package com.dorderio.core.activity

import android.view.View

/**
 * The click listener of a snackbar's action button: runs [action], if any. [kind] tells which
 * snackbar action this is; ToolbarActivity's one action button is kind 0.
 */
class SnackbarActionClickListener(private val action: (() -> Unit)?, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        action?.invoke()
    }
}
