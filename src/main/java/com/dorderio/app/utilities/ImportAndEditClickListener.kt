/*
 * Positive-button handler that marks the shared flag as accepted, then calls importPdf for the
 * project.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

internal class ImportAndEditClickListener(private val accepted: Ref.BooleanRef, private val activity: ToolbarActivity,
                                          private val project: Project?, private val withProgressShown: Boolean,
                                          private val skipConnectionChecks: Boolean) :
        Function1<DialogInterface, Unit> {
    override fun invoke(p1: DialogInterface) {
        accepted.element = true
        // The flag is set first, so a null project still reads as accepted; the third argument is
        // fixed true, while ProceedClickListener fixes the fourth instead.
        activity.importPdf(project ?: return, withProgressShown, true, skipConnectionChecks)
    }
}
