/*
 * Receives lifecycle events for every activity in the application and logs each one to Analytics.
 * Activities whose class name contains "com.dorderio" are routed to the app's create and destroy
 * hooks and to an update check on resume. A single paused flag, shared by all activities, delays
 * Session.pause by 500 ms after a pause. A create, start or resume of any activity in that window
 * clears the flag, so switching activities does not pause the session.
 */
package com.dorderio.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Session
import com.dorderio.app.utilities.checkIfNeedsUpdate
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.onAppActivityCreated
import com.dorderio.app.utilities.onAppActivityDestroyed
import com.dorderio.core.base.runDelayed
import com.onesignal.PermissionsActivity
import java.lang.ref.WeakReference

class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    companion object {
        /**
         * For a class named "com.dorderio.app.LandingActivity" this gives "LandingActivity". For
         * one named "com.example.Foo" it gives the full "com.example.Foo".
         */
        fun getActivityName(activity: Activity) = if (activity::class.java.name.contains("com.dorderio")) activity::class.java.simpleName else activity::class.java.name
    }

    /**
     * Shared across all activities. It is only true between a counted pause and the next create,
     * start or resume.
     */
    private var paused = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        paused = false

        Analytics.logInternal("onActivityCreated: ${getActivityName(activity)}", "#0288D1")

        when {
            activity::class.java.name.contains("com.dorderio") -> onAppActivityCreated(activity)
            activity::class.java == PermissionsActivity::class.java -> {
                // For the OneSignal permissions activity, its class name is removed from OneSignal's
                // activity-available listeners, but only when OneSignal's lifecycle handler is set.
                // Both are internal to OneSignal, so they are reached by reflection.
                val lifecycleHandler = Class.forName("com.onesignal.ActivityLifecycleListener")
                    .getDeclaredField("activityLifecycleHandler").apply { isAccessible = true }.get(null)
                if (lifecycleHandler != null) {
                    // The canonical class name is the map key. Removing a key that is not there
                    // leaves the map unchanged.
                    val activityClassName = activity::class.java.canonicalName
                    (Class.forName("com.onesignal.ActivityLifecycleHandler").getDeclaredField("sActivityAvailableListeners")
                        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).remove(activityClassName)
                }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        Analytics.logInternal("onActivityDestroyed: ${getActivityName(activity)}", "#0288D1")

        if (activity::class.java.name.contains("com.dorderio"))
            onAppActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // A pause of the billing proxy activity starts no session-pause timer, though it is still
        // logged below.
        if (activity::class.java != ProxyBillingActivity::class.java) {
            paused = true
            // The weak reference keeps the delayed task from holding the activity alive. If the
            // activity is collected within 500 ms, nothing is paused.
            val activityRef = WeakReference(activity)

            // Worked case: A pauses at 0 ms and B resumes at 200 ms, clearing the flag, so the
            // check at 500 ms skips Session.pause. With no resume, Session.pause(A, true) runs.
            runDelayed(500L) {
                if (this.paused)
                    activityRef.get()?.let { Session.pause(it, true) }
            }
        }

        Analytics.logInternal("onActivityPaused: ${getActivityName(activity)}", "#0288D1")
    }

    override fun onActivityResumed(activity: Activity) {
        // Clearing the flag here cancels any pause still waiting in a delayed task.
        paused = false
        Session.resume(activity)
        Analytics.logInternal("onActivityResumed: ${getActivityName(activity)}", "#0288D1")
        if (activity::class.java.name.contains("com.dorderio")) {
            // The update check is skipped for ForceUpdateActivity itself and for LandingActivity
            // while the user is not logged in.
            if (!(activity is LandingActivity && isNotLoggedIn()) && activity !is ForceUpdateActivity)
                activity.checkIfNeedsUpdate(null)
            Analytics.logEventWithData("eventOnActivityResumed", mapOf("activity" to getActivityName(activity)))
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

    override fun onActivityStarted(activity: Activity) {
        // Starting an activity also cancels a pending delayed pause.
        paused = false
        Analytics.logInternal("onActivityStarted: ${getActivityName(activity)}", "#0288D1")
    }

    override fun onActivityStopped(activity: Activity) {
        Analytics.logInternal("onActivityStopped: ${getActivityName(activity)}", "#0288D1")
    }
}
