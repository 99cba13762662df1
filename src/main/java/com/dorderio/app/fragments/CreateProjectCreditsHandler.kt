/*
 * Takes the usable credit count that accompanies a create-project response and picks one of four
 * outcomes. A null count shows a generic error. Too few credits logs the failure and shows a
 * retry-later toast. A template that has already failed once logs the failure and sends the user
 * to support. Any other case records the template in the shared failedTemplateId and refreshes the
 * list. The fetch handlers in this package read failedTemplateId after loading and reopen that
 * template.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.network.formatAsPreHtml
import com.dorderio.app.utilities.UNEXPECTED_ERROR
import com.dorderio.app.utilities.support
import com.dorderio.core.util.logException
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toastText
import com.dorderio.presentations.R
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.resourceString

class CreateProjectCreditsHandler(
    private val outer: CreateProjectFromTemplateHandler,
    private val response: ApiResponse<*>
) : (Int?) -> Unit {

    override fun invoke(usableCredits: Int?) {
        // Progress is hidden before the branch is chosen, so none of the branches has to hide it.
        outer.templates.setProgressState(View.GONE)

        when {
            usableCredits == null -> outer.templates.UNEXPECTED_ERROR()
            // Example: with usingCredit 3 and usableCredits 2 the user cannot afford the template,
            // so the response code and content are logged and no retry is made.
            usableCredits < outer.usingCredit -> {
                Exception("Create project ${response.code} ${response.content.toString().formatAsPreHtml()}, not enough credits").let {
                    logException(it)
                }

                outer.templates.toastText("${resourceString(R.string.terrible_failure)}\n${resourceString(R.string.please_try_again_soon)}")
            }
            // Reached only with enough credits. If this template is already marked as failed, or
            // was reopened after a reload and is marked in failedFreeTemplateId, the user is sent
            // to support instead of reloading again.
            outer.templateId == outer.templates.failedTemplateId || outer.templateId == outer.templates.failedFreeTemplateId ->
                outer.templates.items.getOrNull(outer.position).let { item ->
                    Exception("Create project ${response.code} ${response.content.toString().formatAsPreHtml()} with $usableCredits credits for template ${item?.toJson()}").let {
                        logException(it)
                    }
                    outer.templates.lifecycleActivity?.apply {
                        support("create_project_${response.code}_despite_enough_credits", messageId = R.string.failed_to_create_project_from_template_please_contact_s)
                    }
                }
            else -> {
                // Remember the template and reload the list before trying again
                outer.templates.failedTemplateId = outer.templateId
                // The fetch handlers compare the loaded templates with failedTemplateId, reopen
                // the match and mark it in failedFreeTemplateId, so a second failure ends in the
                // support branch above.
                outer.templates.onRefresh()
            }
        }
    }
}
