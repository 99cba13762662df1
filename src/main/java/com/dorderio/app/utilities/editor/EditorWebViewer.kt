package com.dorderio.app.utilities.editor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.dorderio.app.ServerConfig
import com.dorderio.core.base.appContextOrNull
import com.dorderio.core.util.setUp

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

    /** Runs [script] in the editor's page. */
    fun executeJs(script: String) {
        evaluateJavascript(script, null)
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
