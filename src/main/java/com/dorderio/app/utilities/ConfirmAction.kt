package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.presentations.R

/**
 * Asks the user to confirm an action ("Are you sure?" unless [messageId] says more);
 * [onConfirm] runs on OK, cancelling does nothing.
 */
fun Context.confirmAction(@StringRes messageId: Int = R.string.are_you_sure_q, onConfirm: () -> Unit): AlertDialog? =
    alertCompat(messageId) {
        positiveButton(android.R.string.ok) { onConfirm() }
        negativeButton(android.R.string.cancel) { }
    }.showWithButtonDescriptions()
