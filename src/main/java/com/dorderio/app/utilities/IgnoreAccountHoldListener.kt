/*
 * Dialog task that only logs an analytics event when the account hold warning is ignored.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object IgnoreAccountHoldListener : Task<DialogInterface> {
    override fun invoke(dialog: DialogInterface) {
        Analytics.logEvent("User ignored account hold warning", true, true)
    }
}
