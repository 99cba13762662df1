package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.openUrl

/** Opens [url] (a web or store page) in the app that takes it; [source] is logged as where the user asked for it. */
fun Activity.openLink(url: String, source: String) {
    Analytics.logEventWithData("Open link", mapOf("url" to url, "source" to source))
    openUrl(url)
}
