package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Builds a view intent for the given local file, exposed through the app's file provider with read access granted
 * to whichever [Activity] handles the Intent
 */
fun buildOpenFileIntent(context: Context, file: File) = Intent(Intent.ACTION_VIEW).apply {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val type = context.contentResolver?.getType(uri)
    // A null type or the default MIME type for an empty extension counts as unknown, so the type
    // is derived from the file extension instead.
    setDataAndType(uri, if ((type == null || type == mimeTypeOrDefault("")))
        mimeTypeOrDefault(file.extension) else type
    )
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Starting an activity from a non-activity context needs a new task.
    if (context !is Activity)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
