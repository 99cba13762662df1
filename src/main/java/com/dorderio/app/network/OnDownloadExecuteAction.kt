/*
 * Shows the downloaded notice for an OnDownload, switching to the main dispatcher whatever context
 * the caller is suspended in.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.showDownloadedNotice
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

suspend fun OnDownload.onDownloadExecuteAction(context: Context) {
    withContext(mainDispatcher) {
        context.showDownloadedNotice()
    }
}
