package com.dorderio.core.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.L
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.networkStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SessionListener() : Application.ActivityLifecycleCallbacks {
    /**
     * Grace period after the last activity stops before a session counts as ended; it also gates
     * restarts in onActivityStarted.
     */
    private val sessionTimeoutMs = 3000L // 3 seconds

    private var inBackground = true
    private var lastBackgroundTime: Long = 0

    override fun onActivityPaused(activity: Activity) {
        activity.applicationContext?.updateResources()
    }

    override fun onActivityResumed(activity: Activity) {
        activity.updateResources()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Pairs with the increment in onActivityCreated to track created activities.
        activityStarts--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.refreshResources()

        activityStarts++
    }

    override fun onActivityStarted(activity: Activity) {
        activity.updateResources()

        // Despite its name, this counts started activities that are not yet stopped: it rises in
        // onActivityStarted and falls in onActivityStopped.
        activityStops++

        if (activityStops > 1) {
            // App is already in foreground which means activity changed
            inBackground = false
            Config.activityListener?.onScreenChanged(activity, activity::class.java.name)
        } else {
            // App is in background and comes into the foreground if the background time has passed the session timeout
            if (inBackground || lastBackgroundTime + sessionTimeoutMs < System.currentTimeMillis()) {
                inBackground = false

                val appContext = activity.applicationContext
                activity.getLifecycleScope().launch(defaultDispatcher) {
                    L.debug("APP IN FOREGROUND, network status ${appContext.networkStatus()}")
                }

                Config.activityListener?.onSessionStart(activity, fromBackground = true)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        activityStops--

        if (activityStops == 0) {
            // App has not come into the background yet until 3 seconds after the last activity was stopped
            lastBackgroundTime = System.currentTimeMillis()
            val stoppedAt = lastBackgroundTime

            // Captured now because the activity may be gone when the delayed block runs.
            val inactiveActivityHash = activity.hashCode()
            val appContext = activity.applicationContext

            // app has no visible activities, now wait to see whether the new activity is started
            // or this is just temporary goes to background
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                delay(sessionTimeoutMs)

                // don't send session end event
                if (activityStops != 0 || lastBackgroundTime != stoppedAt) // the status changed
                    return@launch

                // send session end event
                if (inBackground)
                    return@launch

                inBackground = true

                L.debug("APP IN BACKGROUND, network status ${appContext.networkStatus()}")

                // Listener callbacks are delivered on the main thread.
                withContext(mainDispatcher) {
                    Config.activityListener?.onSessionStop(appContext, inactiveActivityHash, inBackground = true)
                }
            }
        }
    }
}
