package com.dorderio.app.utilities

import androidx.fragment.app.FragmentActivity

/** Opens an email inviting a friend to this app (see [showInviteMessage]), then runs [onOpened]. */
fun FragmentActivity.inviteByEmail(onOpened: () -> Unit) {
    showInviteMessage(this, App.THIS)
    onOpened()
}

/**
 * Opens an email app with [subject] and [body] filled in (the user picks the app and the
 * recipients); nothing happens when no email app is there.
 */
fun android.app.Activity.shareViaEmail(subject: String, body: CharSequence) {
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("message/rfc822")
        .putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
        .putExtra(android.content.Intent.EXTRA_TEXT, body)

    try {
        startActivity(android.content.Intent.createChooser(intent, subject))
    } catch (e: android.content.ActivityNotFoundException) {
        com.dorderio.core.util.logException(3, e)
    }
}
