/*
 * Works like the activity request, but asks through a Fragment's own requestPermissions. On
 * Android 13 and later it first removes the external-storage permissions, and it skips the call
 * when none remain.
 */
package com.dorderio.core.util

import android.os.Build
import androidx.fragment.app.Fragment

internal class FragmentPermissionRequest(val permissions: Array<String>, val fragment: Fragment, val requestCode: Int) : () -> Unit {
    /**
     * @see [requestPermissions]
     */
    override fun invoke() {
        // Below Android 13, the caller's array is passed on as the same reference.
        val arr = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) permissions
        else (permissions.asSequence() - "android.permission.READ_EXTERNAL_STORAGE" - "android.permission.WRITE_EXTERNAL_STORAGE").toList().toTypedArray<String>()

        if (arr.isNotEmpty()) {
            Log.i("Requesting permissions from ${fragment.simpleName} using request code $requestCode: ${arr.joinToString()}")

            fragment.requestPermissions(arr, requestCode)
        }
    }

}
