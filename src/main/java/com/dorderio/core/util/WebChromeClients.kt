package com.dorderio.core.util

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Gives this web view [listener] as its chrome client (page console, progress and script dialogs). */
fun WebView.setupWebChromeClient(listener: WebChromeClient) {
    webChromeClient = listener
}
