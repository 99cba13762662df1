/*
 * Shows an indefinite gray snackbar saying new content is being created, with an OK action handled
 * by ProgressSnackbarLambda.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.AutomationType
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getString
import com.dorderio.core.base.toText
import com.dorderio.core.util.fromHtml
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar

suspend fun TemplateAutomationActivity.showCreatingSnackbar(campaignOrCompanyName: String?) =

showSnackbarText(
        fromHtml(
            buildString {
                append("<b>${R.string.creating_new_content.toText()}</b>")
                // Automations other than templates add a second line that names the campaign or
                // company, or the workspace id when the name is null.
                append(
                    if (automationType != AutomationType.TEMPLATE)
                        "<br/>${R.string.processing_s_this_may_take_a_while_please_check_your_notifications_for_progress.getString(campaignOrCompanyName ?: workspaceId)}"
                    else ""
                )
            }
        )!!,
        Snackbar.LENGTH_INDEFINITE,
        R.color.gray_themed.getColorRes(this),
        android.R.string.ok.toText(),
        ProgressSnackbarLambda(this)
    )
