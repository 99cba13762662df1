package com.dorderio.app.utilities.editor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.main.EvaluateAndDoCallback
import com.dorderio.core.base.appContextOrNull
import com.dorderio.core.util.setUp
import org.json.JSONObject

/**
 * The web editor's web view. There is one for the whole app ([currentViewer]): it is created and
 * loaded ahead of time, so that the editor screen, which takes the view over, opens without
 * waiting for the page.
 */
@SuppressLint("ViewConstructor")
class EditorWebViewer(context: Context) : WebView(context) {

    init {
        setUp()
    }

    /** Runs [script] in the editor's page; [onResult] gets the script's value as JSON text ("null" for none). */
    fun executeJs(script: String, onResult: ((String) -> Unit)? = null) {
        evaluateJavascript(script, onResult?.let { callback -> ValueCallback<String> { value -> callback(value ?: "null") } })
    }

    /**
     * Calls [method] of the page's AppBridge [module], with [args] (script source, e.g. a JSON object) when given.
     * [onResult] gets the call's value as text, [onError] what the call threw.
     */
    fun callBridge(
        module: String,
        method: String,
        args: String? = null,
        onError: ((Throwable) -> Unit)? = null,
        onResult: ((String) -> Unit)? = null
    ) = executeGuarded("AppBridge.$module.call('$method'${args?.let { ", $it" } ?: ""})", onError, onResult)

    /** Sets [properties] (a JSON object) on the design element [id] ("background" for the page background). */
    fun updateElement(id: String, properties: String) = callBridge("design", "update", "'$id', $properties")

    /** Sets [properties] (a JSON object) on every selected design element. */
    fun updateSelection(properties: String) = callBridge("design", "update_selection", properties)

    /** Runs [action] (e.g. "select", "delete") on the design element [id]. */
    fun runElementAction(id: String, action: String) = callBridge("design", action, "'$id'")

    /** Reads the JSON of the design element [id]. */
    fun getElementJson(id: String, onError: ((Throwable) -> Unit)? = null, onResult: (String) -> Unit) =
        executeGuarded("JSON.stringify(AppBridge.design.get('$id'))", onError, onResult)

    /** Adds an element of [type] described by [data] (a JSON object) to the page; [onResult] gets the new element's id. */
    fun addAsset(onError: ((Throwable) -> Unit)?, type: String, data: String, onResult: ((String) -> Unit)?) =
        callBridge(type, "add", data, onError, onResult)

    /** [addAsset] with the result handler first. */
    fun evaluate(onResult: ((String) -> Unit)?, type: String, data: String, onError: ((Throwable) -> Unit)?) =
        addAsset(onError, type, data, onResult)

    /** Asks the AppBridge [module] for [method]'s value. */
    fun callEditorMethod(onError: ((Throwable) -> Unit)?, module: String, method: String, resultCallback: (String) -> Unit) =
        callBridge(module, method, null, onError, resultCallback)

    /**
     * Runs [expression]; without handlers as it is, with handlers wrapped so that the page answers with either
     * its value or what it threw. What [onResult] throws on the value is reported and goes to [onError]
     * ([EvaluateAndDoCallback]).
     */
    private fun executeGuarded(expression: String, onError: ((Throwable) -> Unit)?, onResult: ((String) -> Unit)?) {
        if (onError == null && onResult == null) {
            executeJs(expression)
            return
        }
        executeJs("(function() { try { return { result: $expression }; } catch (e) { return { error: String(e) }; } })()") { json ->
            val reply = try {
                JSONObject(json)
            } catch (e: Exception) {
                null
            }
            when {
                reply == null -> onError?.invoke(IllegalStateException("No answer from the editor to $expression"))
                reply.has("error") -> onError?.invoke(IllegalStateException("Editor error in $expression: ${reply.getString("error")}"))
                else -> onResult?.let { EvaluateAndDoCallback(this, it, reply.opt("result")?.takeIf { it != JSONObject.NULL }?.toString() ?: "", expression, onError ?: {})() }
            }
        }
    }

    companion object {

        /** The page the viewer loads when nothing else is asked for: the editor's start page. */
        val defaultUrl: String get() = ServerConfig.editorUrl

        /** The shared viewer; null until it is created, and after it was dropped (e.g. on log out). */
        var currentViewer: EditorWebViewer? = null

        private var appContext: Context? = null

        private val mainHandler = Handler(Looper.getMainLooper())

        /** Creates the viewer and loads the editor's start page, unless a viewer exists already. */
        fun preload(context: Context) {
            appContext = context.applicationContext
            onMain {
                if (currentViewer == null)
                    load(defaultUrl)
            }
        }

        /** Makes the editor ready for the user who has just signed in. */
        fun show(context: Context) = preload(context)

        /** Drops the viewer, whose page belongs to the previous workspace, and loads the editor anew. */
        fun reset(context: Context) {
            appContext = context.applicationContext
            onMain {
                currentViewer?.let { old ->
                    (old.parent as? ViewGroup)?.removeView(old)
                    old.destroy()
                }
                currentViewer = null
                load(defaultUrl)
            }
        }

        /** Loads [url] in the viewer, creating the viewer first when there is none. */
        fun load(url: String) = onMain {
            val viewer = currentViewer ?: create() ?: return@onMain
            viewer.loadUrl(url)
        }

        private fun create(): EditorWebViewer? {
            val context = appContext ?: appContextOrNull ?: return null
            return EditorWebViewer(context).also { currentViewer = it }
        }

        /** A web view is only touched on the main thread: at once when already there, else posted. */
        private fun onMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper())
                block()
            else
                mainHandler.post(block)
        }
    }
}
