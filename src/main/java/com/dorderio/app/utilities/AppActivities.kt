package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import de.greenrobot.event.EventBus

/*
 * What the app does when one of its own activities is created or destroyed (ActivityLifecycleListener
 * calls these for activities of this app only).
 */

/**
 * Registers the new screen on the event bus, then runs the action left for "the next screen" ([Dorderio.activityCallback]: the notifications screen
 * after a sign-in, the crash feedback form, the redirect after a log in) once, with the new activity,
 * when the user is signed in; until then it stays pending (the sign-in screens clear it themselves).
 */
fun onAppActivityCreated(activity: Activity) {
    // The new screen hears the app's events (its onEventMainThread handlers) until it is destroyed.
    activity.registerWithEventBus()
    val callback = Dorderio.activityCallback ?: return
    if (!isSignedIn()) return
    Dorderio.activityCallback = null
    callback(activity)
}

/** A destroyed screen no longer receives events: its event bus registration is dropped (GUESS). */
fun onAppActivityDestroyed(activity: Activity) {
    val bus = EventBus.getDefault()
    if (bus.isRegistered(activity))
        bus.unregister(activity)
}
