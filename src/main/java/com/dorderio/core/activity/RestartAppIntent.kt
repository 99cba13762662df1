package com.dorderio.core.activity

import android.content.Intent

/**
 * Builds an intent that restarts the task of the app's launch activity, falling back to this activity.
 */
internal fun ToolbarActivity.restartAppIntent() = Intent.makeRestartActivityTask(
    packageManager.getLaunchIntentForPackage(packageName)?.component ?: componentName
)
