/*
 * Dismiss listener that takes no action when the dialog closes.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

private object ShowDeletedDismiss : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
    }
}
