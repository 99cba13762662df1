package com.dorderio.app.activity

import android.webkit.WebViewClient

/** The web client of the PayPal checkout pages that [activity] shows. */
class PayPalWebViewClient(private val activity: PayPalActivity) : WebViewClient()
