/*
 * Fetches JSON conversion data for a URL through the shared repository. A cached copy is returned
 * without a request or any progress UI. On a miss, it can show progress, requests the data with an
 * empty base URL and then removes the progress. A JSON object result is cached before it is
 * returned. Any other response clears utility state on the main thread and yields null.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.model.getCachedResultForUrl
import com.dorderio.app.model.putCachedResult
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getString
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.util.channel
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.mainDispatcher
import com.dorderio.presentations.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.dorderio.core.base.notificationManager

/**
 * Loads the JSON conversion data at [dataUrl], preferring the cached copy. With [showProgress], progress is shown in
 * the toolbar activity when there is one, or else as an ongoing notification.
 */
internal suspend fun CoroutineScope.loadConversionDataSuspend(dataUrl: String, context : Context, showProgress: Boolean): JSONObject? {
    // Only URLs ending in .json are handled, so any other URL returns null before the cache is
    // read.
    if (!dataUrl.endsWith(".json"))
        return null

    dataUrl.getCachedResultForUrl()?.let { cachedResult ->
        return JSONObject(cachedResult)
    }

    val nm = context.notificationManager
    if (showProgress) {
        val act = context.getToolbarActivity()
        if (act == null) {
            // The URL's hash is the notification id so the later cancel with the same hash removes
            // this notification.
            val id = dataUrl.hashCode()
            nm.notify(
                id,
                NotificationCompat.Builder(context, nm.channel("2.info", getString(R.string.system)))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setColor(context.getAccentOrCustomColor())
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(getString(R.string.loading))
                    .apply {
                        // The title is set to the full app name only on versions before Nougat.
                        if (!isAndroidNougatOrLater())
                            setContentTitle(getString(R.string.app_name_full))
                    }
                    .build()
            )
        } else withContext(mainDispatcher) {
            act.showLoadingProgress()
        }
    }

    val response = Dorderio.repository.request(dataUrl, baseUrl = "")

    if (showProgress)
        // Cancels the notification whether or not a toolbar activity exists now; cancelling an
        // id that was never posted has no effect.
        nm.cancel(dataUrl.hashCode())

    // A result of exactly false from dismissLoadingIfAttached returns null even after a successful
    // request, so nothing is cached.
    if (showProgress) {
        withContext(mainDispatcher) {
            context.dismissLoadingIfAttached()
        }.let { ok ->
            if (ok == false)
                return null
        }
    }

    (response.data as? JSONObject)?.let { data ->
        putCachedResult(dataUrl, data)
        // Caching before returning makes the next call for this URL take the early cached path.
        return data
    } ?: run {
        // This path is reached when the response data is not a JSONObject, including when it is
        // null.
        withContext(mainDispatcher) {
            context.clearUtilsState()
        }

        return null
    }
}
