/*
 * Builds the import-and-edit dialog on an AlertBuilder: the positive button gets an
 * ImportAndEditClickListener with every constructor value passed through, and cancel uses the
 * no-op ImportAndEditCancelListener, so only the positive button sets accepted to true.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class ImportAndEditSetup(private val accepted: Ref.BooleanRef, private val activity: ToolbarActivity,
                                  private val project: Project?, private val withProgressShown: Boolean,
                                  private val skipConnectionChecks: Boolean) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(p1: AlertBuilder<*>) = with(p1) {
        // isPdfFlavor changes only the label; the click handler is the same.
        positiveButton(if (isPdfFlavor) R.string.edit_everything else R.string.import_and_edit,
                ImportAndEditClickListener(accepted, activity, project, withProgressShown, skipConnectionChecks))
        negativeButton(android.R.string.cancel, ImportAndEditCancelListener)
    }
}
