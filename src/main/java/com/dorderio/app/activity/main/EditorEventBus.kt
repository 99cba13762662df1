package com.dorderio.app.activity.main

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.dorderio.core.util.Logger2
import org.json.JSONArray
import org.json.JSONObject

/**
 * The events the editor page sends to the app (e.g. "editor.page.403", "design.image.create.content"), each
 * with its arguments (a JSON object), its conditions (a JSON array) and where it comes from. The page calls
 * [onEvent] through the web view's "AppEvents" interface; the handlers run on the main thread.
 */
class EditorEventBus {
    /** The handlers by event name (a handler for the next event only is kept under a "once" name). */
    private val listener = EditorEventListener()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Sets the handler of every event named [name], in place of the one set before. */
    fun register(name: String, handler: (JSONObject?, JSONArray?, String?) -> Unit) {
        synchronized(listener.listenerLock) { listener.addCallback(name, name, handler) }
    }

    /** Adds a handler for the next event named [name] only. */
    fun request(name: String, handler: (JSONObject?, JSONArray?, String?) -> Unit) {
        listener.addOneTimeCallback(name, handler)
    }

    /** Drops every handler. */
    fun clear() {
        synchronized(listener.listenerLock) { listener.callbacks.clear() }
    }

    @JavascriptInterface
    fun onEvent(name: String, args: String?, conds: String?, where: String?) {
        val handlers = synchronized(listener.listenerLock) {
            val callbacks = listener.callbacks[name] ?: return
            callbacks.values.toList().also { callbacks.keys.removeAll { it.startsWith("once") } }
        }
        if (handlers.isEmpty())
            return

        val joArgs = args?.let { parse(name, it) { JSONObject(it) } }
        val jaConds = conds?.let { parse(name, it) { JSONArray(it) } }

        mainHandler.post {
            handlers.forEach { it(joArgs, jaConds, where) }
        }
    }

    private fun <T> parse(name: String, text: String, read: (String) -> T): T? = try {
        read(text)
    } catch (e: Exception) {
        Logger2.logWarning("Unreadable data of editor event $name: $text")
        null
    }

    companion object {
        /** The name the page reaches the bus by. */
        const val INTERFACE_NAME = "AppEvents"
    }
}
