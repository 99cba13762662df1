/*
 * Keep-button callback for the active-subscription alert; pressing it does nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal object KeepSubscription : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) { }
}
