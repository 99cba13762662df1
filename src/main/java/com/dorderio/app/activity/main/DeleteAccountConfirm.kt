/*
 * Confirm-button callback for account deletion: it calls executeDelete(false), a full delete
 * rather than deactivation, only when hasActiveIabSubscription returns false.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class DeleteAccountConfirm(private val activity: SettingsActivity) :
    Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        if (!activity.hasActiveIabSubscription())
            activity.executeDelete(false)
    }
}
