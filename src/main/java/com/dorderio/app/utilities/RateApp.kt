package com.dorderio.app.utilities

import android.content.Context

/** Opens this app's store page, where the user can rate and review it. */
fun Context.rateApp() = openInStore()

@JvmName("rateAppIn")
fun rateApp(context: Context?) {
    context?.rateApp()
}
