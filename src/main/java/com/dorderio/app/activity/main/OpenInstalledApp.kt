package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.launchAppWithUrl

/**
 * Passes empty strings for the two trailing arguments of launchAppWithUrl.
 */
internal suspend inline fun DesignEditorActivity.openInstalledApp(app: App, url: String) {
    launchAppWithUrl(this, app, url, "", "")
}
