/*
 * Builds the import-and-edit alert. The positive button imports the saved PDF, and a negative
 * button, present only when an imported project exists, opens that project in the editor. Both
 * handlers set the same reacted flag, so the caller can tell whether either button was pressed.
 * Button labels switch on isPdfFlavor.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class ImportAndEditAlert(
    private val importedProject: Project?,
    private val reacted: Ref.BooleanRef,
    private val activity: ToolbarActivity,
    private val userPrefs: SharedPreferences,
    private val project: Project,
    private val via: String,
    private val finishOnEdit: Boolean
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(
            if (isPdfFlavor) R.string.upload_to_edit_everything
            else R.string.import_and_edit,
            ImportAndEditImportAction(reacted, activity, userPrefs, project, via)
        )

        // Without an imported project there is nothing to open, so only the import button is
        // offered.
        if (importedProject != null)
            alert.negativeButton(
                if (isPdfFlavor) R.string.edit_everything
                else com.stripe.android.R.string.edit,
                ImportAndEditEditAction(reacted, activity, importedProject, finishOnEdit)
            )
    }
}
