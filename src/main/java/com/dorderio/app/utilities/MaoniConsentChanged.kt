/*
 * Checks the handler's consent box when the flag is false and unchecks it when the flag is true.
 */
package com.dorderio.app.utilities

import kotlin.jvm.internal.Lambda

internal class MaoniConsentChanged(val handler: MaoniHandler) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        handler.projectConsentBox?.isChecked = !p1
    }
}
