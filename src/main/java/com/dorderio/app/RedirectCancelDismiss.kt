/*
 * Stateless singleton, so one shared instance serves every alert that uses it.
 */
package com.dorderio.app

import android.content.DialogInterface

internal object RedirectCancelDismiss : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // No action on cancel
    }
}
