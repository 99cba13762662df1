package com.dorderio.app.utilities

import android.app.Activity

/** Tells the user the request failed and offers to contact support; [onContact] runs if they accept. */
fun Activity.offerSupport(onContact: () -> Unit) {
    showSuggestContactDialog(onContactClick = onContact)
}

/** The same with [message] as the title; contacting support opens the form tagged with [reason]. */
fun Activity.offerSupport(reason: String, message: String) {
    showSuggestContactDialog(reason, title = message)
}
