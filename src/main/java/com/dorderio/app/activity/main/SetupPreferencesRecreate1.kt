/*
 * When the company is expired, returns true and recreates the activity unless it is already
 * destroyed. Otherwise it returns false and does nothing.
 */
package com.dorderio.app.activity.main

import androidx.core.app.ActivityCompat
import com.dorderio.app.utilities.isCompanyExpired

private class SetupPreferencesRecreate1(private val activity: SettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean =
        if (isCompanyExpired) {
            if (!activity.isDestroyed) {
                activity.recreating = true
                ActivityCompat.recreate(activity)
            }

            true
        } else
            false
}
