// Stands in for Anko's progress dialogs (org.jetbrains.anko.progressDialog /
// indeterminateProgressDialog): platform ProgressDialogs, shown at once.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.ProgressDialog
import android.content.Context

/** A bar from 0 to 100 that the caller advances. */
fun Context.progressDialog(message: CharSequence? = null, title: CharSequence? = null): ProgressDialog =
    showProgress(message, title, indeterminate = false)

/** A spinner with no progress value. */
fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null): ProgressDialog =
    showProgress(message, title, indeterminate = true)

private fun Context.showProgress(message: CharSequence?, title: CharSequence?, indeterminate: Boolean) =
    ProgressDialog(this).apply {
        setProgressStyle(if (indeterminate) ProgressDialog.STYLE_SPINNER else ProgressDialog.STYLE_HORIZONTAL)
        isIndeterminate = indeterminate
        if (!indeterminate) max = 100
        if (message != null) setMessage(message)
        if (title != null) setTitle(title)
        show()
    }
