/*
 * Caches the network status string that later save failures compare against.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.getNetworkStatus

internal suspend fun DesignEditorActivity.updateCurrentText() {
    currentText = getNetworkStatus(applicationContext)
}
