/*
 * Returns the workspace as this activity's result, then opens the onboarding progress screen for
 * the same company and workspace.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import com.dorderio.app.utilities.hasBusinessRole
import com.dorderio.core.util.lockOrientation
import org.jetbrains.anko.internals.AnkoInternals

suspend fun TemplateAutomationActivity.openOnboardingProgress(wasLocked: Boolean) {
    setResult(
        Activity.RESULT_OK,
        Intent().putExtra("argOnboardingWorkspaceForCustomization", workspaceId)
    )

    // Orientation is locked again only when it was locked before and the user also has a business
    // role.
    if (wasLocked && hasBusinessRole)
        lockOrientation()

    AnkoInternals.internalStartActivityForResult(
        this,
        BusinessOnboardingProgressActivity::class.java,
        9201,
        arrayOf<Pair<String, Any?>>(
            "argCompanyId" to companyId,
            "argOnboardingWorkspaceForCustomization" to workspaceId
        )
    )
}
