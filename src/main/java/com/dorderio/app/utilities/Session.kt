/*
 * Keeps one app session in preferences as an id, a start time and an end time, and reports changes
 * to it as analytics events. Each public entry point launches work on the app scope and reads or
 * writes these values under the shared mutex. A start first stops any running session, and a stop
 * pauses the session before it clears the start. The notifications check and the event send run in
 * a further coroutine, using the values captured when it was launched.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import com.dorderio.core.base.remove
import com.dorderio.core.util.defaultDispatcher
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

object Session {

    /**
     * Guards the three session values, so idStartEnd returns them as one consistent triple.
     */
    internal val mutex = Mutex()
    /** Analytics events waiting to be sent (queued while signed out or after a failed send). */
    var pendingEvents = JSONArray()

    /** Endpoint attributes waiting to go out with the next sent events. */
    val pendingEndpointAttributes = ConcurrentHashMap<String, Any>()
    val cache = ConcurrentHashMap<String, Any?>()

    // Session values live in the preferences; an empty or non-positive value removes the key
    private inline var sessionId: String
        get() = prefs(null).getString("prefsKeySessionId")
        set(value) {
            if (value.isNotEmpty())
                prefs(null).putString("prefsKeySessionId", value)
            else
                prefs(null).remove("prefsKeySessionId")
        }

    private inline var sessionStart: Long
        get() = prefs(null).getLong("prefsKeySessionStart")
        set(value) {
            if (value > 0)
                prefs(null).putLong("prefsKeySessionStart", value)
            else
                prefs(null).remove("prefsKeySessionStart")
        }

    private inline var sessionEnd: Long
        get() = prefs(null).getLong("prefsKeySessionEnd")
        set(value) {
            if (value > 0)
                prefs(null).putLong("prefsKeySessionEnd", value)
            else
                prefs(null).remove("prefsKeySessionEnd")
        }

    private fun checkNotificationsEnabledAndSendEvent(context: Context, sendEvent: String?) {
        // Captures the values now, while callers still hold the mutex, so the event carries them
        // even if they change before the launched coroutine runs.
        with(Triple(sessionId, sessionStart, sessionEnd)) {
            val app = context.applicationContext
            Dorderio.appScope.launch(defaultDispatcher) {
                checkNotificationsEnabled(app)

                // A null event runs only the notifications check.
                if (sendEvent != null)
                    sendEventSuspending(sendEvent, null, null, null, first, second, third)
            }
        }
    }

    fun pause(context: Context, sendEvent: Boolean) {
        Dorderio.appScope.launch(defaultDispatcher) {
            mutex.withLock {
                // Only the first pause records an end time; a repeated pause keeps the earlier
                // time and sends nothing.
                if (sessionEnd <= 0) {
                    sessionEnd = System.currentTimeMillis()

                    // A false sendEvent maps to a null event, so nothing is sent.
                    checkNotificationsEnabledAndSendEvent(context, sendEvent.takeIf { it }?.let { "_session.pause" })
                }
            }
        }
    }

    fun resume(context: Context) {
        Dorderio.appScope.launch(defaultDispatcher) {
            mutex.withLock {
                // Only a started session that is paused resumes; removing the end key marks it
                // active again.
                if (sessionStart > 0 && sessionEnd > 0) {
                    prefs(null).remove("prefsKeySessionEnd")

                    checkNotificationsEnabledAndSendEvent(context, "_session.resume")
                }
            }
        }
    }

    suspend fun idStartEnd() = mutex.withLock {
        Triple(sessionId, sessionStart, sessionEnd)
    }

    fun start(context: Context) = Dorderio.appScope.launch(defaultDispatcher) {
        // A running session is stopped and its stop job joined before the new id is made.
        if (mutex.withLock { sessionStart > 0 })
            stop(context, false).join()

        val now = System.currentTimeMillis()
        mutex.withLock {
            // For example, userId 42 and now 1000 give "42-1000".
            sessionId = if (isNotLoggedIn) "${userId}-${now}" else UUID.randomUUID().toString()
            sessionStart = now

            checkNotificationsEnabledAndSendEvent(context, "_session.start")
        }
    }

    fun stop(context: Context, sendEvent: Boolean) = Dorderio.appScope.launch(defaultDispatcher) {
        // Pauses first unless the session is already paused.
        if (mutex.withLock { sessionEnd <= 0 })
            pause(context, sendEvent)

        mutex.withLock {
            checkNotificationsEnabledAndSendEvent(context, sendEvent.takeIf { it }?.let { "_session.stop" })

            // Without a start, resume does nothing and the next start skips its stop.
            prefs(null).remove("prefsKeySessionStart")
        }
    }
}
