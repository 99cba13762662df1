package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * An intent that shows [file] in another app: the file is shared through the app's file provider
 * with read access, typed by its extension. With [excludeOwnApp] the first other app that can
 * show it is chosen, so the file does not come back to this app (as openUrl does for links); the
 * start then fails when there is none.
 */
internal fun createOpenIntent(context: Context, file: File, excludeOwnApp: Boolean): Intent {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeTypeOrDefault(file.extension))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    if (excludeOwnApp) {
        val target = context.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull { it.activityInfo.packageName != context.packageName }
            ?: throw ActivityNotFoundException("No other app shows ${file.extension} files")
        intent.setPackage(target.activityInfo.packageName)
    }

    if (context !is Activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return intent
}
