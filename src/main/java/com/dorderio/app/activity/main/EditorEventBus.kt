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
    private val handlers = HashMap<String, (JSONObject?, JSONArray?, String?) -> Unit>()
    private val oneShotHandlers = HashMap<String, MutableList<(JSONObject?, JSONArray?, String?) -> Unit>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Sets the handler of every event named [name], in place of the one set before. */
    @Synchronized
    fun register(name: String, handler: (JSONObject?, JSONArray?, String?) -> Unit) {
        handlers[name] = handler
    }

    /** Adds a handler for the next event named [name] only. */
    @Synchronized
    fun request(name: String, handler: (JSONObject?, JSONArray?, String?) -> Unit) {
        oneShotHandlers.getOrPut(name) { ArrayList() } += handler
    }

    /** Drops every handler. */
    @Synchronized
    fun clear() {
        handlers.clear()
        oneShotHandlers.clear()
    }

    @JavascriptInterface
    fun onEvent(name: String, args: String?, conds: String?, where: String?) {
        val handler: ((JSONObject?, JSONArray?, String?) -> Unit)?
        val waiting: List<(JSONObject?, JSONArray?, String?) -> Unit>?
        synchronized(this) {
            handler = handlers[name]
            waiting = oneShotHandlers.remove(name)
        }
        if (handler == null && waiting == null)
            return

        val joArgs = args?.let { parse(name, it) { JSONObject(it) } }
        val jaConds = conds?.let { parse(name, it) { JSONArray(it) } }

        mainHandler.post {
            handler?.invoke(joArgs, jaConds, where)
            waiting?.forEach { it(joArgs, jaConds, where) }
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
