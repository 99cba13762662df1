/*
 * Shows a WebView with JavaScript, wide viewport, DOM storage and database enabled. Page
 * navigation is handled by a PayPalWebViewClient built with this activity.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R

class PayPalActivity : ToolbarActivity() {

    override val layoutRes = R.layout.fragment_webview

    lateinit var reason: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read after super.onCreate; starting without argReason throws.
        reason = intent.getStringExtra("argReason")!!

        findViewById<WebView>(R.id.wv).apply {
            settings.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                domStorageEnabled = true
                databaseEnabled = true
            }
            webChromeClient = WebChromeClient()
            webViewClient = PayPalWebViewClient(this@PayPalActivity)
        }
    }
}
