package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.PrintOrder

/** View helpers of the print order screens. */
object OrderPrintViews {

    /** Runs [script] in the page [webView] shows; its result is not needed. */
    fun runJavascript(webView: WebView, script: String) {
        webView.evaluateJavascript(script, null)
    }

    /** The order as the server answered an update of [previous] keeps the prices of [previous] (the answer's are dropped). */
    fun update(previous: PrintOrder, updated: PrintOrder) {
        updated.pricing = previous.pricing
    }
}
