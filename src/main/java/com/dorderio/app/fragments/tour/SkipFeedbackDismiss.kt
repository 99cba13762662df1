/*
 * When invoked, dismisses the given alert through dismissSafely and does nothing else.
 */
package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.dismissSafely

internal class SkipFeedbackDismiss(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() {
        dialog.dismissSafely()
    }
}
