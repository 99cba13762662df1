/*
 * Negative-button handler of the import-and-edit alert. It marks the shared flag as reacted, shows
 * a toast naming the imported project, and opens the project through RedirectTarget.OPEN_EDITOR.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getString
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

internal class ImportAndEditEditAction(
    private val reacted: Ref.BooleanRef,
    private val activity: ToolbarActivity,
    private val importedProject: Project,
    private val finishOnEdit: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        reacted.element = true

        showToastMessage(activity, getString(R.string.opening_pdf_project_named_s, importedProject.getTitle()))
        // andDo receives ImportAndEditFinishAction, which finishes the activity when finishOnEdit
        // is true and otherwise closes its progress dialog.
        RedirectTarget.OPEN_EDITOR.go(
            context = activity,
            id = importedProject.encodedId,
            project = importedProject,
            andDo = ImportAndEditFinishAction(finishOnEdit, activity)
        )
    }
}
