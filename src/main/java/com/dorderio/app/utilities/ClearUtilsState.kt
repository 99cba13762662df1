/*
 * Context extension that only forwards the receiver to showError.
 */
package com.dorderio.app.utilities

import android.content.Context

internal fun Context.clearUtilsState() {
    showError(this)
}
