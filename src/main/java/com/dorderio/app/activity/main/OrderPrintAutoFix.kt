/*
 * Makes a server copy of the current project without the unsupported selected pages and opens that
 * copy in the print editor. The extension launches the suspend function on defaultDispatcher, and
 * each UI step switches to mainDispatcher. The steps run in a fixed order: duplicate the design,
 * cache the copy's JSON, send one DELETE per page through syncList, then check the overall status
 * and each result. If the duplicate fails, the activity finishes or suggests contact. If the batch
 * status is not 207, deleteDuplicateAfterAutoFix runs. If only some page deletes fail, the copy is
 * deleted.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Each entry of unsupportedSelectedPages is used directly as an index into the copy's pages list,
 * both for the DELETE URLs and for the local removal.
 */
suspend fun autoFixForPrint(activity: OrderPrintActivity, unsupportedSelectedPages: List<Int>) {
    withContext(mainDispatcher) {
        activity.setMainProgressVisibility(View.VISIBLE)
    }

    val repo = activity.repository
    val joParams = JSONObject().apply {
        put("based_on", activity.project.projectId)
        // A folderId of 0 leaves "folder" out of the request.
        if (activity.project.folderId != 0L)
            put("folder", activity.project.folderId)
    }
    val duplicateResult = repo.request(
        "brand/companies/%s/designs".format(getActiveCompanyIdString()),
        joParams.toRequestBody(),
        ServerConfig.apiUrl
    )
    val joResult = duplicateResult.result as? JSONObject
    // This is null when the response is not a JSONObject or when toProject returns null.
    val design = joResult?.toProject(requiredFor = 7, thumbCount = 2)

    if (design == null) {
        withContext(mainDispatcher) {
            activity.setMainProgressVisibility(View.GONE)

            // If the user is offline the activity simply finishes. Otherwise the feedback reason
            // carries the HTTP status, so status 500 gives "print_pages_auto_fix_duplicate_500".
            if (userNeedsToGoOnline(activity))
                activity.finish()
            else activity.showSuggestContactDialog(onDismiss = FinishActivityAction(activity)) {
                showFeedbackForm(
                    activity,
                    onSuccess = {
                        it.put("reason", "print_pages_auto_fix_duplicate_${duplicateResult.status}")
                            .put("http_result", duplicateResult.result)
                    }
                )
            }
        }

        return
    }

    // The cast cannot fail, because a non-null design means joResult was non-null.
    putCachedResult(
        ServerConfig.apiUrl + "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), design.id),
        joResult as JSONObject
    )
    design.name = activity.project.title
    design.markCreatedWithoutOpening()
    val requests = mutableListOf<Triple<String, MethodType, RequestBody?>>()

    // Delete the unsupported pages from the duplicated design
    unsupportedSelectedPages.forEach { oneIndexedPageIndex ->
        requests +=
            Triple(
                "business/projects/%1\$s/pages/%2\$s".format(design.id, design.pages[oneIndexedPageIndex].id),
                MethodType.DELETE,
                null
            )
    }

    val (results, wPages) = repo.syncList(requests)

    // Only a 207 batch status lets the per-request results be checked.
    if (wPages.status != 207) {
        withContext(mainDispatcher) {
            activity.deleteDuplicateAfterAutoFix(wPages, design)
        }

        withContext(mainDispatcher) { activity.setMainProgressVisibility(View.GONE) }
        return
    }

    val allSucceeded = results.all { (it.result as? JSONObject)?.optString("status") == "success" }

    // On failure, finishOrSuggestContact runs and control falls through to delete the copy. On
    // success, removing pages from the highest index down keeps the lower indices valid: removing
    // [1, 3] as 3 and then 1 works, while removing 1 first would shift the old page 3 to index 2.
    if (!allSucceeded) {
        withContext(mainDispatcher) {
            activity.finishOrSuggestContact(results, wPages)
        }
    } else {
        // Remove the deleted pages locally, highest index first
        unsupportedSelectedPages.sortedDescending().forEach { oneIndexedPageIndex ->
            design.pages.removeAt(oneIndexedPageIndex)
        }

        withContext(mainDispatcher) {
            activity.sendDuplicateToPrintEditor(design)
        }

        withContext(mainDispatcher) { activity.setMainProgressVisibility(View.GONE) }
        return
    }

    // Not all pages could be deleted, so drop the duplicated design
    repo.request(
        "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), design.id),
        null,
        ServerConfig.apiUrl,
        method = MethodType.DELETE
    )

    withContext(mainDispatcher) { activity.setMainProgressVisibility(View.GONE) }
}

/**
 * The auto-fix button of the print-not-supported dialogs: the copy without [unsupportedSelectedPages]
 * is made off the main thread.
 */
fun OrderPrintActivity.autoFixForPrint(unsupportedSelectedPages: List<Int>) {
    // The work runs in lifecycleScope, so it is cancelled when the activity's lifecycle is
    // destroyed.
    lifecycleScope.launch(defaultDispatcher) {
        // The qualified name calls the top-level suspend function rather than this extension of
        // the same name.
        com.dorderio.app.activity.main.autoFixForPrint(this@autoFixForPrint, unsupportedSelectedPages)
    }
}
