package com.dorderio.app.utilities

import android.content.Context

/** Opens this app's store page, where the user can rate and review it. */
fun Context.rateApp() = openInStore()

@JvmName("rateAppIn")
fun rateApp(context: Context?) {
    context?.rateApp()
}

/**
 * The user rated the app highly (the rating screens call it before sending the user to the store
 * page): logged as an analytics event ("rated_highly" - GUESS name).
 */
fun onRatedHighly() = Analytics.logEvent("rated_highly")
