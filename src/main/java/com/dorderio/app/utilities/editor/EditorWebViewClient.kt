package com.dorderio.app.utilities.editor

import android.webkit.WebViewClient

/**
 * The base web view client of the web editor. Editor screens subclass it and override the
 * WebViewClient callbacks they handle; the rest keep WebView's default handling.
 */
open class EditorWebViewClient : WebViewClient()
