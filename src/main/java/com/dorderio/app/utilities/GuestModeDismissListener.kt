/*
 * Dismiss listener that does nothing when the dialog closes.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

val GuestModeDismissListener : (DialogInterface) -> Unit = { }
