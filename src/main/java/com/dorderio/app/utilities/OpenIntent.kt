package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * An intent that shows [file] in another app ([buildOpenFileIntent]). With [excludeOwnApp] the
 * first other app that can show it is chosen, so the file does not come back to this app (as
 * openUrl does for links); the start then fails when there is none.
 */
internal fun createOpenIntent(context: Context, file: File, excludeOwnApp: Boolean): Intent {
    val intent = buildOpenFileIntent(context, file)

    if (excludeOwnApp) {
        val target = context.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull { it.activityInfo.packageName != context.packageName }
            ?: throw ActivityNotFoundException("No other app shows ${file.extension} files")
        intent.setPackage(target.activityInfo.packageName)
    }

    return intent
}
