package com.dorderio.app.utilities

import android.content.Context

/**
 * Shows the downgrade of [app]'s subscription as this app offers it (RedirectTarget.DOWNGRADE);
 * [source] is logged as where it was asked for.
 */
fun Context.showDowngrade(app: App, source: String) {
    Analytics.logEventWithData("Show downgrade", mapOf("app" to app.name, "source" to source))
    RedirectTarget.DOWNGRADE.go(this)
}
