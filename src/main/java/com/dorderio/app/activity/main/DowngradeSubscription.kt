/*
 * Dialog button callback that calls downgradeSubscription on the settings activity, passing null
 * as its argument.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class DowngradeSubscription(private val activity: SettingsActivity) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.downgradeSubscription(null)
    }
}
