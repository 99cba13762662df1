// Stands in for Google's Instant Apps library (com.google.android.instantapps.InstantApps), served only by Google's
// Maven, which can't be reached here. Stripe's payment controller asks it whether the app runs as an instant app: the
// package manager answers, as the library asks it on Android 8 and later.
package com.google.android.instantapps

import android.content.Context
import android.os.Build

object InstantApps {

    @JvmStatic
    fun isInstantApp(context: Context): Boolean = Build.VERSION.SDK_INT >= 26 && context.packageManager.isInstantApp
}
