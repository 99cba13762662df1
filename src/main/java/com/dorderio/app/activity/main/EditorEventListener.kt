/*
 * Keeps per-event maps of callbacks keyed by a unique name, plus a separate map of named
 * callbacks. addListener and addOneTimeCallback both take listenerLock, generate an id and store
 * the callback through addCallback. Nothing here invokes or removes stored callbacks.
 */
package com.dorderio.app.activity.main

import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

class EditorEventListener {
    /**
     * Guards registration. addCallback does not lock on its own, so callers hold this lock.
     */
    val listenerLock = Any()
    /**
     * Serializes callbacks wrapped by addOneTimeCallback so that only one runs at a time.
     */
    val callbackLock = Any()

    var callbacks = mutableMapOf<String, MutableMap<String, (JSONObject?, JSONArray?, String?) -> Unit>>()
    var namedCallbacks = mutableMapOf<String, (String?, String?, JSONObject?, JSONArray?, String?) -> Unit>()

    companion object {
        // Registers a persistent callback for the event under a generated id
        @JvmStatic
        fun addListener(
            listener: EditorEventListener,
            eventName: String,
            removeAfterNCalls: Boolean,
            callback: (JSONObject?, JSONArray?, String?) -> Unit,
            historySize: Int
        ) {
            synchronized(listener.listenerLock) {
                listener.addCallback(eventName, listener.generateId(), callback)
            }
        }
    }

    /**
     * Creates the inner map on an event's first registration. Reusing a name for the same event
     * replaces the earlier callback. Returns the name it was given.
     */
    fun addCallback(eventName: String, uniqueCallbackName: String, callback: (JSONObject?, JSONArray?, String?) -> Unit): String? {
        val callbackMap = callbacks[eventName] ?: mutableMapOf<String, (JSONObject?, JSONArray?, String?) -> Unit>().also {
            callbacks[eventName] = it
        }
        callbackMap[uniqueCallbackName] = callback

        return uniqueCallbackName
    }

    /**
     * Digits of the current nanosecond clock followed by a random value from 0 to 998, e.g.
     * "123456789" + "42" gives "12345678942".
     */
    fun generateId() =  System.nanoTime().toString() + Random().nextInt(999)

    fun addOneTimeCallback(eventName: String, callback: (JSONObject?, JSONArray?, String?) -> Unit): String? {
        synchronized(listenerLock) {
            // The "once" prefix separates these ids from the plain ids made by addListener.
            val uniqueCallbackName = "once" + generateId()

            return addCallback(
                eventName,
                uniqueCallbackName
            ) { data, scenes, failedToAddFonts ->
                // Callbacks are run one at a time
                synchronized(callbackLock) {
                    callback(data, scenes, failedToAddFonts)
                }
            }
        }
    }
}
