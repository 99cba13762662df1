package com.dorderio.app.activity.main

import android.webkit.WebView

/** View helpers of the print order screens. */
object OrderPrintViews {

    /** Runs [script] in the page [webView] shows; its result is not needed. */
    fun runJavascript(webView: WebView, script: String) {
        webView.evaluateJavascript(script, null)
    }
}
