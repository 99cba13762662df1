package com.dorderio.core.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.annotation.StringRes
import java.io.File

// ---- services ----

fun Context.startServiceCompat(intent: Intent): ComponentName? = startServiceSafely(intent)

@JvmName("startServiceCompatOf")
fun startServiceCompat(context: Context, intent: Intent): ComponentName? = context.startServiceSafely(intent)

fun Context.pendingServiceIntent(requestCode: Int, intent: Intent, foreground: Boolean): PendingIntent =
    getServicePendingIntent(requestCode, intent, foreground)

// ---- content ----

fun createGetContentIntent(mimeType: String): Intent = getContentIntent(mimeType)

// ---- web ----

/** The address as a URI; one without a scheme is taken as https. */
fun webUri(url: String): Uri = Uri.parse(if (url.contains("://") || url.startsWith("mailto:")) url else "https://$url")

fun String.toWebUri(): Uri = webUri(this)

/**
 * Opens a YouTube video: [uri] is the YouTube app's "vnd.youtube:<id>" link or the video's web
 * address, opened as it is. Returns whether an app took it.
 */
fun Context.openYouTubeVideo(uri: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        logException(5, e)
        false
    }
}

fun File.toWebUri(): Uri = Uri.fromFile(this)

fun String.asUri(): Uri = Uri.parse(this)

/**
 * Opens the URL in another app, skipping the packages to avoid (so that a link doesn't come back
 * here), then runs andDo. Returns whether an app was found.
 */
fun Context.openUrl(url: String, vararg packagesToAvoid: String, andDo: (() -> Unit)? = null): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, webUri(url))
    if (packagesToAvoid.isNotEmpty()) {
        val target = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull { it.activityInfo.packageName !in packagesToAvoid }
            ?: return false.also { logWarning("No app besides ${packagesToAvoid.joinToString()} opens $url") }
        intent.setPackage(target.activityInfo.packageName)
    }
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        andDo?.invoke()
        true
    } catch (e: ActivityNotFoundException) {
        logException(5, e)
        false
    }
}

/** Opens the page in another app; when none can, shows the error message. */
fun showWebPage(
    activity: Activity,
    url: String,
    @StringRes errorMessageId: Int,
    packagesToAvoid: Array<String> = emptyArray(),
    finishHandler: (() -> Unit)? = null
) {
    if (!activity.openUrl(url, *packagesToAvoid, andDo = finishHandler))
        activity.showToastRes(errorMessageId)
}

/** Starts the activity [activityClass] with these extras for a result under [requestCode]. */
fun android.app.Activity.launchForResult(activityClass: Class<out android.app.Activity>, requestCode: Int, vararg extras: Pair<String, Any?>) =
    startActivityForResult(android.content.Intent(this, activityClass).putExtras(androidx.core.os.bundleOf(*extras)), requestCode)
