package com.dorderio.app.utilities

import android.app.Activity

/**
 * "Update now" on the please-update screen: opens this app's store page (where the update is),
 * then runs [then] with the activity (the screen closes). GUESS: the update button's only work.
 */
fun Activity.runWithActivity(then: Activity.() -> Unit) {
    openInStore()
    then()
}
