/*
 * Dismiss listener that does nothing, shared as a single object.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

private object NoOpDismissListener : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) = Unit
}
