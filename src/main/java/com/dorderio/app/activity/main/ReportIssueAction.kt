/*
 * No-argument action that reports a saving_issue through EditorActivity with an exception carrying
 * the stored error text.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class ReportIssueAction(
    private val activity: DesignEditorActivity,
    private val error: String
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        EditorActivity.reportIssue(activity, "saving_issue", Exception("Editor exception: $error"))
    }
}
