/*
 * Confirm-button callback for deactivation: it calls executeDelete(true), deactivate only, and
 * does so only when hasActiveIabSubscription returns false.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class DeactivateProfileConfirm(private val activity: SettingsActivity) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        if (!activity.hasActiveIabSubscription())
            activity.executeDelete(true)
    }
}
