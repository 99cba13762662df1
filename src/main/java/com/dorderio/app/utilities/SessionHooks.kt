package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.mainDispatcher
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.withContext

/**
 * A store cancellation of the user's plan was seen and the downgrade screen opens: the downgrade
 * is recorded as pending until the plan has run out (see [isPendingDowngrade]).
 */
fun prepareDowngrade() {
    userPrefs.edit().putBoolean("prefsKeyPendingDowngrade", true).apply()
}

/** A cancelled plan still runs (recorded by [prepareDowngrade], the user is still premium). */
fun isPendingDowngrade(): Boolean = isPremium && userPrefs.getBoolean("prefsKeyPendingDowngrade", false)

/**
 * The billing check applies on this device: Google Play services are there, else [block] does not
 * run (GUESS).
 */
fun Activity.askIfApplicable(block: () -> Unit) {
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        block()
}

/**
 * The company refetch showed that the user lost business access ([hasAccess] false): the user is
 * asked to get an admin to make them a member (the not-part-of-company notice, a toast when no
 * screen can show it). GUESS.
 */
suspend fun Context.verificationPopup(hasAccess: Boolean) {
    if (!hasAccess)
        withContext(mainDispatcher) {
            showNotPartOfCompany(getToolbarActivity() ?: this@verificationPopup, getCurrentCompany().domain)
        }
}

/** No session of the signed-in user has started before (recorded by [tryToTrigger]). */
fun isFirstLogin(): Boolean = !userPrefs.getBoolean("prefsKeyFirstSessionDone", false)

/** The first session after signing in: it is recorded (analytics "first_login", GUESS) once. */
fun Activity.tryToTrigger() {
    userPrefs.edit().putBoolean("prefsKeyFirstSessionDone", true).apply()
    Analytics.logEvent("first_login", mapOf("screen" to javaClass.simpleName))
}

/**
 * Pushes the user missed while signed out or offline: the notifications are checked again, with the
 * results of a pending PDF import or conversion (the badge and the notifications screens follow);
 * [onDone] is called once checked.
 */
suspend fun checkPendingPushes(activity: Activity, onDone: ((Boolean) -> Unit)?) {
    checkForPendingImportsAndConversions(activity)
    onDone?.invoke(false)
}

/** The user schedules posts: the scheduler is unlocked or a pro user (as checkCanSchedule). */
fun isAScheduler(): Boolean = isSchedulerUnlocked() || isProUser()

/**
 * The design ids of the user's scheduled posts, only those still to be posted unless [postedToo];
 * null when they could not be fetched.
 */
fun Activity.getAll(postedToo: Boolean, callback: (List<Long>?) -> Unit) =
    fetchScheduledPosts(!postedToo) { posts -> callback(posts?.map { it.designId }) }
