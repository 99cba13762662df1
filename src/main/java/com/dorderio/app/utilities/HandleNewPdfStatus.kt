/*
 * Reacts to a PDF conversion status for a project from a coroutine. A status is accepted only when
 * its path matches the project's stored PDF path. The import status is then updated on the main
 * dispatcher, and a final success or failure ConversionStatus is built from the action. That
 * status is saved as JSON in user preferences and posted on the main dispatcher, and the Boolean
 * that posting returns becomes the result.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.core.base.getString
import com.dorderio.core.base.setJson
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.mainDispatcher
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

suspend fun Context.handleNewPdfStatus(projectId: String, currentStatus: ConversionStatus, action: String, notificationId: Int): Boolean {
    return getPdfPathForProject(projectId).let { path ->
        if (path != currentStatus.path)
            return@let false

        withContext(mainDispatcher) {
            updatePdfImportStatus(currentStatus)
        }

        val fileName = userPreferences.getString("prefsKeyNameForUrl_$path")
        // Only the action "parsed" yields success; anything else is a failure, and whether
        // projectId is empty picks which failure form is built.
        val conversionStatus = if (action == "parsed") {
            // On success, every cached project list's recycler offset is reset to 0.
            Cache.projectLists.keys.forEach {
                getRecyclerStateForKey(it).offset = 0
            }

            ConversionStatus(
                "cmdPdfImportSuccess",
                path,
                notificationId,
                100,
                false,
                false,
                message = com.dorderio.core.base.getString(if (isPdfFlavor) R.string.ready_to_edit_everything_in_s else R.string.successfully_imported_s, fileName),
                fileAction = FileAction.EDIT,
                projectId = projectId
            )
        } else if (projectId.isNotEmpty()) {
            logError(Exception("PDF parser fail for project $projectId"))
            ConversionStatus(
                "cmdPdfImportFail",
                path,
                notificationId,
                100,
                false,
                false,
                message = com.dorderio.core.base.getString(R.string.failed_to_import_s, fileName),
                fileAction = FileAction.CONTACT,
                projectId = projectId
            )
        } else {
            // With no project id, the status omits projectId and offers UPLOAD_OTHER instead of
            // CONTACT.
            logError(Exception("PDF parser fail for unknown project"))
            ConversionStatus(
                "cmdPdfImportFail",
                path,
                notificationId,
                100,
                false,
                false,
                message = com.dorderio.core.base.getString(R.string.failed_to_import_s, fileName),
                fileAction = FileAction.UPLOAD_OTHER
            )
        }.also {
            // Both failure branches share this analytics event, which is recognised by its
            // command.
            if (it.command == "cmdPdfImportFail")
                Analytics.logEvent("Edit PDF fail", mapOf("via" to "error", "error" to "parser_fail"))
        }

        logDebug("About to post $conversionStatus")
        userPreferences.setJson("prefsKeyPdfImportStatus", conversionStatus, null)

        // A notificationId of 0 posts the event with a null completion signal.
        val completionSignal = if (notificationId != 0) CompletionSignal() else null
        withContext(mainDispatcher) {
            pdfStatusEventAction(conversionStatus, completionSignal)
        }
    }
}
