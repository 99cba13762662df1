package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

/*
 * Download helpers the download monitor and the download callbacks of network/ use.
 */

/**
 * Support can be reached about a failed download: the app is online (the contact form goes through
 * the server). GUESS: offline, a failed ping is the connection, so the download counts as paused.
 */
fun isSupportAvailable(): Boolean = !isOfflineMode

/**
 * Enqueues the download of [downloadUrl] again (under [name], or the URL's file name) for the
 * running download monitor and returns the new download's id, which the monitor then polls.
 * [requiresUnmeteredIfOnEmail] is passed by the monitor's retry; what network limit it stood for is
 * not in the code, so the retry is enqueued as the first download was (GUESS).
 */
@Suppress("UNUSED_PARAMETER")
suspend fun startRetryDownload(downloadUrl: String, name: String?, requiresUnmeteredIfOnEmail: Boolean, context: Context): Long =
    enqueueFileDownload(downloadUrl, name, monitorServiceAlreadyRunning = true, context)

/** Tells the user the requested download was started and shows up in the notifications. */
fun Context.showDownloadedNotice() = showToastRes(R.string.check_your_notifications_for_requested_download)

/**
 * The brand kit's fonts could not be fetched (the generated templates then use the fonts they
 * have): the user is told on the main thread. GUESS: the brand kit access toast.
 */
fun android.app.Activity.handleFontsFetchFailure() = runOnUiThread { showToastRes(R.string.could_not_access_your_brand_kit) }

/** A colour as a brand kit keeps it: fully opaque (brand colours carry no transparency; GUESS; see opaqueColor). */
fun normalizeColor(color: Int): Int = color.opaqueColor

/**
 * The ads are off for the user: a paid (premium) user, or one the app's ads are not shown to
 * (see adsDisabled). GUESS.
 */
val isAdsUnlocked: Boolean get() = isPremium || adsDisabled()

/**
 * An editor event came while the editor has no project (it failed to load or was closed): the
 * event is dropped, logged, and the user is told the request could not be processed (GUESS).
 */
fun handleMissingProject(activity: android.app.Activity) {
    com.dorderio.core.util.Logger2.log(5, Exception("Editor event without a loaded project in ${activity::class.java.simpleName}"))
    activity.showToastRes(R.string.we_could_not_process_your_request_at_this_time)
}
