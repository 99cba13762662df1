/*
 * Looks up another package's launch intent, which may be null.
 */
package com.dorderio.app.utilities

import android.app.Activity

internal fun launchIntentFor(activity: Activity, packageName: String) = activity.packageManager.getLaunchIntentForPackage(packageName)
