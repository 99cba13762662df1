package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project

/**
 * What the user buys or sets up can follow them to other devices: only with an account (a guest's
 * state stays on this device). RedirectTarget.UPGRADE opens the workspace setup only then.
 */
fun canTransferBetweenDevices(): Boolean = isSignedIn()

/**
 * A payment made with credits has changed the balance: it is read from the server again
 * ([fetchCredit]); [callback] gets the new balance (null when the read failed).
 */
fun Context.onCreditsPurchased(callback: ((Int?) -> Unit)?) = fetchCredit(this, callback)

/** The line a shared design's text starts with: the link to the design's online view. */
val Project.shareMessage: String
    get() = url

/**
 * The licensed assets of a purchase did not become available in time (cmdOnLicensedFail): the
 * user is told something went wrong and can contact support. The licence stays as the server has it.
 */
fun android.app.Activity.handleLicensedFail() = showContactErrorDialog(reason = "license_assets_not_ready")

/** Opens the profile screen (the user's projects) of the user with [userId] ("item", as ProfileActivity reads it). */
fun openUserProfile(activity: android.app.Activity, userId: String) {
    activity.startActivity(android.content.Intent(activity, com.dorderio.app.activity.main.ProfileActivity::class.java).putExtra("item", userId))
}
