/*
 * Sets up a delete confirmation dialog: the positive button removes the part at the given list
 * position, and cancel leaves the project as it is.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class PartDeleteAlert(
    private val videoParts: VideoParts,
    private val position: Int
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<DialogInterface>) {
        alertCompat.positiveButton(com.stripe.android.R.string.remove, PartDeleteConfirm(videoParts, position))
        alertCompat.negativeButton(android.R.string.cancel, PartDeleteCancel)
    }
}
