/*
 * Dialog button action that reports a saving_issue through EditorActivity with an exception
 * wrapping the stored error text; the dialog argument is unused.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class HelpSavingIssueAction(
    private val activity: DesignEditorActivity,
    private val error: String
) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        EditorActivity.reportIssue(activity, "saving_issue", Exception("Editor exception: $error"))
    }
}
