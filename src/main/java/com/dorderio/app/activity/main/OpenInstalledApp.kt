package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.shareTo

/**
 * Passes empty strings for the two trailing arguments of shareTo.
 */
internal suspend inline fun DesignEditorActivity.openInstalledApp(app: App, url: String) {
    shareTo(this, app, url, "", "")
}
