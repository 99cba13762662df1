package com.dorderio.app.utilities

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Lets the user repair Google Play on this device: the system's flow to install, update or
 * enable Google Play services (what billing and Google sign-in need).
 */
fun Activity.fixGooglePlay() {
    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
}

/**
 * Google Play billing could not be reached: when the system reports a problem with Google Play
 * services the user can fix, its dialog is shown; otherwise (a passing store outage) nothing is.
 */
fun Activity?.showPlayStoreError() {
    val activity = this ?: return
    if (activity.isFinishing || activity.isDestroyed)
        return
    val availability = GoogleApiAvailability.getInstance()
    val result = availability.isGooglePlayServicesAvailable(activity)
    if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result))
        availability.getErrorDialog(activity, result, 0)?.show()
}
