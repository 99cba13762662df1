/*
 * Logs an analytics event with the new setting value as "enabled".
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Analytics

private object UploadOriginalAnalytics : (Any) -> Unit {
    override fun invoke(p1: Any) {
        Analytics.trackEvent("Upload original", mapOf("enabled" to p1.toString()))
    }
}
