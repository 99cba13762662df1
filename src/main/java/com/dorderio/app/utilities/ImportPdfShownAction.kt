/*
 * Holds the import options and, when given an Activity, forwards them to importPdf on its
 * ToolbarActivity. If getToolbarActivity returns null, the call returns without importing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Project
import com.dorderio.core.util.getToolbarActivity

internal class ImportPdfShownAction(
    private val project: Project,
    private val withProgressShown: Boolean,
    private val skipImportConfirmation: Boolean,
    private val skipConnectionChecks: Boolean
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        (activity.getToolbarActivity() ?: return).importPdf(
            project,
            withProgressShown,
            skipImportConfirmation,
            skipConnectionChecks
        )
    }
}
