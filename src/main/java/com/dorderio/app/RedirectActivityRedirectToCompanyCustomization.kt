/*
 * Routes a create-workspace redirect. When a workspace is named and no industries are cached, it
 * loads them under a progress dialog, and dismissing that dialog finishes the activity. If
 * isInCompanyFlow holds, workspace setup opens; if not, the UPGRADE target opens. In both cases
 * the activity finishes when done. A workspace for which isNewWorkspace holds is sent to
 * showOpenElsewhere first.
 */
package com.dorderio.app

import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.openWorkspaceSetup
import com.dorderio.app.utilities.showLoadingError
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

internal suspend fun RedirectActivity.redirectToCompanyCustomization(workspace: String?, campaign: String?, uri: String) {
    // For workspace "acme" and campaign "spring" this gives "Create workspace acme from spring".
    // With both null it is just "Create workspace".
    val reason = "Create workspace${if (workspace != null) " $workspace" else ""}${if (campaign.isNullOrEmpty()) "" else " from $campaign"}"

    if (workspace != null && Cache.industries == null) {
        showProgressDialog(R.string.loading)
        progressDialog?.setOnDismissListener { finish() }
        Dorderio.repository.getRootIndustryOptions()
        // Remove the listener so that dismissing the dialog below doesn't trigger it
        progressDialog?.setOnDismissListener(null)
        if (!dismissProgressDialog()) return
    }

    val industries = Cache.industries
    // If the load left Cache.industries null, an error is shown and the activity closes.
    if (workspace != null && industries == null) {
        showLoadingError()
        finish()
        return
    } else if (workspace != null && withContext(defaultDispatcher) { industries!!.isNewWorkspace(workspace) }) {
        // No existing industry uses this subdomain
        showOpenElsewhere(uri)
        return
    }

    val isInCompanyFlow = withContext(ioDispatcher) {
        isInCompanyFlow()
    }

    if (isInCompanyFlow) {
        // The UPGRADE fallback gets "business" plus the workspace, e.g. "businessacme", or plain
        // "business" when it is null.
        openWorkspaceSetup(
            delay = 1,
            "argCreateWorkspaceFlow" to true,
            "argOnboardingWorkspaceForCustomization" to workspace,
            "argReason" to reason,
            onDone = { finish() }
        )
    } else RedirectTarget.UPGRADE.go(this, reason, "business${workspace ?: ""}", fromEditor = false, andDo = { finish() })
}
