/*
 * Shows the downloaded notice, then records the request id under a fixed preferences key once that
 * notice call has returned.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.core.base.putString as putPrefsKey

suspend fun OnDownload.onDownloadExecuteSave(userPrefs: SharedPreferences, requestId: String, context: Context) {
    onDownloadExecuteAction(context)

    userPrefs.putPrefsKey("prefsKeyShareAfterDownload_", requestId)
}
