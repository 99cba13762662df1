/*
 * Resolves the PDF behind a scheduled import to a local file and publishes its page count to
 * listeners. A web URL maps to a file path stored in default preferences, a null url copies the
 * content uri into the PDF folder, and any other url is used as a file path. An existing file has
 * its page count loaded directly; otherwise a URL is fetched through fillPagesWithRepositories,
 * and the remaining case sets pageCount to -2. UI calls run on the main dispatcher, and each
 * outcome depends on the activity's progress dialog state.
 */
package com.dorderio.app.utilities

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Project
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.base.getString
import com.dorderio.core.base.readString
import com.dorderio.core.base.writeString
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun ScheduledImport.attemptImportCoroutine(scope: CoroutineScope) {
    val prefs = getUserPreferences()

    // urlString is non-null only when url passes isUrl, so a url that fails the check falls
    // through to the plain File(url) branch.
    val urlString = url?.takeIf { it.isUrl }

    val file = if (urlString != null) {
        File(defaultPreferences(null).readString("prefsKeyPdfFilePathForUrl_$urlString"))
    } else if (url == null) {
        uri?.let { uri ->
            activityRef.get()?.let { a ->
                val destinationDir = getPdfFolder(a)

                val (fetchedFile, originalPath) = a.fileFrom(
                    uri, intent = null, downloadFolder = destinationDir, overwriteExistingFile = true,
                    onDocumentNameFound = { name ->
                        activityRef.get()?.lifecycleScope?.launchOnMain {
                            // The document name can arrive late, so the progress text is refreshed
                            // only while the dialog is still showing.
                            if (this@fileFrom.isDialogShowing)
                                this@fileFrom.showProgressDialogWithText(getString(R.string.fetching_file_s, name), null, true)
                        }
                    },
                    tempContentUriFolder = destinationDir
                )

                // Stores the source path keyed by the copy's path, so the copied file can later be
                // traced back to where it came from.
                if (fetchedFile != null && originalPath != null)
                    prefs.writeString("prefsKeyOriginalPathForPath_${fetchedFile.path}", originalPath)

                fetchedFile
            }
        }
    } else
        File(url)

    val filePath = file?.path

    val password = decrypt(prefs.readString("prefsKeyPdfPasswordForPath_${filePath ?: ""}"))

    val title = urlString?.let { url -> defaultPreferences(null).readString("prefsKeyNameForUrl_$url") } ?: file?.name ?: "PDF"

    // dismissProgressDialog runs only when the file exists; if it returns false, evaluation moves
    // on to the URL and fallback branches.
    if (file?.exists() == true && withContext(mainDispatcher) { activityRef.get()?.dismissProgressDialog() == true }) {
        // The activity reference may have been cleared during the switch to the main dispatcher.
        if (activityRef.get() == null)
            return

        pageCount = loadPageCount()
        withContext(mainDispatcher) {
            notifyListeners()
        }
    } else if (urlString != null && withContext(mainDispatcher) { activityRef.get()?.isDialogShowing == true }) {
        withContext(mainDispatcher) {
            activityRef.get()?.showProgressDialogWithText(getString(R.string.fetching_file_s, title), null, true)
        }

        activityRef.get()?.let { a ->
            fillPagesWithRepositories(a, Project.createFromUrl(urlString, prefs, title), true, null, scope, false) { p ->
                if (activityRef.get()?.dismissProgressDialog() == true) {
                    // A null project shows a missing-file toast and leaves pageCount unchanged.
                    if (p != null) {
                        pageCount = p.printablePageCount
                        notifyListeners()
                    } else
                        activityRef.get().showToastRes(R.string.the_selected_file_seems_to_be_missing)
                }
            }
        }
    } else if (withContext(mainDispatcher) { activityRef.get()?.dismissProgressDialog() == true }) {
        // Reached when the file is missing and either no URL applies or no dialog was showing,
        // provided the dialog dismissal succeeds.
        pageCount = -2
        withContext(mainDispatcher) {
            notifyListeners()
        }
    }
}
