package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.util.Logger2

/** Reports that [url] could not be loaded and its copy on the fallback host, [fallbackUrl], was used. */
fun reportFallbackUsed(context: Context?, url: String, fallbackUrl: String) {
    Logger2.reportException(Exception("Loading $url failed, used the fallback $fallbackUrl"))
}

/** The fallback [fallbackUrl] of [url] was loaded on this screen: reports it. */
fun Context.loadFallback(url: String, fallbackUrl: String) = reportFallbackUsed(this, url, fallbackUrl)

/** Reports that a request to [url] failed in a way that may pass (timeout, server error ...). */
fun reportUrl(url: String) {
    Logger2.reportException(Exception("Request to $url failed"))
}

/** Whether a response with this status code asks the user to sign in (again). */
fun Int.requiresSignIn(): Boolean = this == 401
