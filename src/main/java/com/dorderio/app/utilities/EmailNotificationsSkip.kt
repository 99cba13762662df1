/*
 * Stateless singleton click handler whose invoke ignores the dialog, so one instance serves every
 * caller.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

@Suppress("UNUSED_PARAMETER")
internal object EmailNotificationsSkip : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Do nothing
    }
}
