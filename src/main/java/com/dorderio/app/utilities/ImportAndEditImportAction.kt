/*
 * Positive-button handler of the import-and-edit alert. It sets the shared reacted flag first,
 * then asks the activity to import the saved PDF with the given preferences, project and via
 * label.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

internal class ImportAndEditImportAction(
    private val reacted: Ref.BooleanRef,
    private val activity: ToolbarActivity,
    private val userPrefs: SharedPreferences,
    private val project: Project,
    private val via: String
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        reacted.element = true

        activity.importSavedPdf(userPrefs, project, via)
    }
}
