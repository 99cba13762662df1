/*
 * Wraps a permission request for an Activity as a no-argument function. Invoking it drops the two
 * external-storage permissions on Android 13 and later, then logs and requests whatever remains.
 */
package com.dorderio.core.util

import android.app.Activity
import android.os.Build
import androidx.core.app.ActivityCompat

internal class ActivityPermissionRequest(val permissions: Array<String>, val activity: Activity, val requestCode: Int) : () -> Unit {
    /**
     * @see [requestPermissions]
     */
    override fun invoke() {
        val arr = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) permissions
        else (permissions.asSequence() - "android.permission.READ_EXTERNAL_STORAGE" - "android.permission.WRITE_EXTERNAL_STORAGE").toList().toTypedArray<String>()

        // If the list held only storage permissions on Android 13 or later, it is now empty, and
        // nothing is logged or requested.
        if (arr.isNotEmpty()) {
            Log.i("Requesting permissions from ${activity::class.java.simpleName} using request code $requestCode: ${arr.joinToString()}")

            ActivityCompat.requestPermissions(activity, arr, requestCode)
        }
    }

}
