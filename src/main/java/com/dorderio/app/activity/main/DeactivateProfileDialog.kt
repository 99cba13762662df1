/*
 * Adds the two buttons to the deactivate-profile alert builder: the positive deactivate button
 * runs DeactivateProfileConfirm for the given activity, and the negative cancel button runs
 * DeactivateProfileCancel, which does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class DeactivateProfileDialog(private val activity: SettingsActivity) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.apply {
            positiveButton(R.string.deactivate_action, DeactivateProfileConfirm(activity))
            negativeButton(android.R.string.cancel, DeactivateProfileCancel)
        }
    }
}
