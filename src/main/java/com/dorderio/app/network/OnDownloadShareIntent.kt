/*
 * Builds and starts a share intent for downloaded uris, showing a toast instead when building or
 * starting it fails.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException

internal suspend fun OnDownload.onDownloadShareIntent(context: Context, uris: List<Uri>) = try {
    // The reel action shares only the first uri; an empty list makes first() throw, which ends in
    // the toast.
    if (customIntentAction == "com.facebook.reels.SHARE_TO_REEL") {
        Intent(customIntentAction).apply {
            setDataAndType(uris.first(), format.mimeType)
            putExtra("com.facebook.platform.extra.APPLICATION_ID", getTextResource(R.string.facebook_app_id))
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
    } else {
        project.createShareIntent(
            uris,
            shareToPackage,
            if (zip) "application/zip" else format.mimeType
        )
    }.apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }.also(context::startActivity)
} catch (e: Throwable) {
    // Cancellation is rethrown so the coroutine still stops rather than showing the toast.
    if (e is CancellationException) throw e

    Logger2.log(6, e)
    // This null reaches the elvis below; a successful start yields the intent, so no toast
    // appears.
    null
} ?: context.showToastRes(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
