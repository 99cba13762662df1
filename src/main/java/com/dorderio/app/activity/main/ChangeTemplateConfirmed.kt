/*
 * Handles confirmation of the change-template prompt by opening PickTemplateActivity for result
 * with request code 9100. The extras it passes depend on the activity's restricted template and on
 * the company-flow state. Nothing opens when no project is loaded, or when there is no restricted
 * template and company flow is active.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.toJson
import org.jetbrains.anko.startActivityForResult

internal class ChangeTemplateConfirmed(private val activity: DesignEditorActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        Logger2.d("Editor: Change template reset msg confirmed")

        // Every launch branch below dereferences project with !!, so this guard keeps those calls
        // from throwing; with no project, confirming does nothing beyond the log line.
        if (activity.project != null) {
            val restrictedTemplate = activity.restrictedTemplate

            // Only a restricted template that supports sets also passes argShowSet, carrying the
            // current isInCompanyFlow value.
            if (restrictedTemplate?.supportsSets() == true)
                // index is zero-based while currentPage is one-based, so currentPage 3 gives index
                // 2.
                activity.startActivityForResult<PickTemplateActivity>(
                    9100,
                    "argProject" to activity.project!!.getCacheKey(),
                    "argEditorCurrentPage" to activity.currentPage,
                    "index" to activity.currentPage - 1,
                    "argRestrictions" to activity.restrictions.toString(),
                    "argRestrictedTemplate" to restrictedTemplate.toJson(),
                    "argShowSet" to isInCompanyFlow,
                    "argPickTemplateFlowType" to PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
                )
            else if (activity.restrictedTemplate != null)
                // A restricted template without set support gets the same extras minus argShowSet.
                activity.startActivityForResult<PickTemplateActivity>(
                    9100,
                    "argProject" to activity.project!!.getCacheKey(),
                    "argEditorCurrentPage" to activity.currentPage,
                    "index" to activity.currentPage - 1,
                    "argRestrictions" to activity.restrictions.toString(),
                    "argRestrictedTemplate" to activity.restrictedTemplate!!.toJson(),
                    "argPickTemplateFlowType" to PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
                )
            else if (!isInCompanyFlow)
                // Unrestricted editing outside company flow passes only project, page, index and
                // flow type, with no restriction extras; in company flow without a restricted
                // template, no picker opens.
                activity.startActivityForResult<PickTemplateActivity>(
                    9100,
                    "argProject" to activity.project!!.getCacheKey(),
                    "argEditorCurrentPage" to activity.currentPage,
                    "index" to activity.currentPage - 1,
                    "argPickTemplateFlowType" to PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
                )
        }
    }
}
