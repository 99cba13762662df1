/*
 * Shares the project's assembled video through the app's FileProvider. It builds a plain
 * ACTION_SEND intent and a Facebook Reels intent for the same URI, then starts whichever one can
 * be handled, or a chooser offering both. Activities start on the main dispatcher. Any failure
 * other than cancellation is logged and falls back to the plain share.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.core.content.FileProvider
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.core.base.getString
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun VideoProject.shareAssembledVideoFile(context: Context, extension: String?) {
    val authority = "${context.packageName}.fileprovider"
    // A null extension falls back to getAssembledFileExtension, which also picks which assembled
    // file is shared.
    val uri = FileProvider.getUriForFile(context, authority, assembledVideoFile(context, extension ?: getAssembledFileExtension()))

    // Without an extension, the assembled file's extension decides the MIME type.
    val type = extension ?: getAssembledFileExtension()
    val mimeType = type.mimeTypeOf
    val generic = Intent(Intent.ACTION_SEND).apply {
        this.type = mimeType
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_STREAM, uri)

        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the Reels
        // intent below repeats this.
        if (context !is Activity)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        val facebook = Intent("com.facebook.reels.SHARE_TO_REEL").apply {
            setDataAndType(uri, mimeType)
            putExtra("com.facebook.platform.extra.APPLICATION_ID", getString(R.string.facebook_app_id))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (context !is Activity)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Offer Facebook Reels next to the regular share targets when both can be handled
        val intent = when {
            // With no Reels handler, the plain share is used. With no plain handler but a Reels
            // one, Reels is started directly.
            context.packageManager.queryIntentActivities(facebook, 0).isEmpty() -> generic
            context.packageManager.queryIntentActivities(generic, 0).isEmpty() -> facebook
            else -> Intent.createChooser(generic, getString(R.string.complete_action_using)).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(facebook))
        }

        withContext(mainDispatcher) {
            context.startActivity(intent)
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine still stops instead of falling back.
        if (e is CancellationException)
            throw e

        // The plain share is then started without a chooser, and a failure there is not caught
        // here.
        logException(6, e)
        withContext(mainDispatcher) {
            context.startActivity(generic)
        }
    }
}
