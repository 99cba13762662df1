/*
 * Downloads the file behind a URL passed in an intent and names it from the intent's item extra or
 * the URL. The notification is keyed by the URL string: it is shown before the link check, then
 * hidden once the download starts, or replaced by a failure message if the check fails.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.stripQueryAndPath
import com.dorderio.presentations.R

class DownloadAndOpenFileService : FileDownloadService() {
    override val notificationText: String
        get() = getTextResource(R.string.check_your_notifications_for_requested_download)

    override fun handleIntent(intent: Intent) {
        // Without a URL there is no notification key, so the one keyed by this service's
        // toString() is hidden instead.
        val urlString = intent.getStringExtra("argUrlString") ?: run {
            Logger2.logException(Exception("No URL set for download"))
            hideNotification(toString(), true)
            return
        }

        // Example: item "Report" with URL name "deck.pdf" gives "Report.pdf". Item "Report.pdf"
        // stays as it is, and an empty or absent item uses the URL name.
        val shortFileName = urlString.stripQueryAndPath
        // Keep the given item name, but make sure it ends with the extension of the downloaded file
        val fileName = intent.getStringExtra("item").nullIfEmpty()?.let { item ->
            item.takeIf { !shortFileName.contains('.') || item.substringAfterLast('.', item) == shortFileName.substringAfterLast('.', shortFileName) }
                ?: item + '.' + shortFileName.substringAfterLast('.', shortFileName)
        } ?: shortFileName

        showNotification(urlString, fileName, indeterminate = true, openOnDownload = true)

        pingForLinkThatIsGeneratingWithCallback(urlString, this@DownloadAndOpenFileService, 45, serviceScope) { success ->
            if (success) {
                // The record is stored under a key built from the same URL, before startDownload
                // is called.
                Prefs.putObject(getUserPreferences(), "prefsKeyShareAfterDownload_$urlString", OnDownload(Project.createFromUrl(urlString, name = fileName), null, null, Format.JPG, false, false), null)
                startDownload(intent, urlString, fileName, urlString, getTextResource(R.string.downloading_file) + ' ' + getTextResource(R.string.check_your_notifications_for_requested_download))
                hideNotification(urlString, false)
            } else {
                showFailure(intent, urlString, getString(R.string.failed_to_download_s, fileName))
            }
        }
    }

    companion object
}
