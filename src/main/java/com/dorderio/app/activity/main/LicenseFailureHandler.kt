/*
 * Passes a license failure to the activity's error reporting with the reason, throwable and
 * optional data unchanged.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

private object LicenseFailureHandler : (DesignEditorActivity, String, Throwable, JSONObject?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, reason: String, failure: Throwable, data: JSONObject?) {
        activity.reportError(reason, failure, data)
    }
}
