/*
 * Positive-button handler that sets the shared accepted flag, then calls importPdf with the
 * caller's skipImportConfirmation third and the fourth argument fixed true; a null project returns
 * after the flag is set.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

internal class ProceedClickListener(private val accepted: Ref.BooleanRef, private val activity: ToolbarActivity,
                           private val project: Project?, private val withProgressShown: Boolean,
                           private val skipImportConfirmation: Boolean) : Function1<DialogInterface, Unit> {
    override fun invoke(p1: DialogInterface) {
        accepted.element = true
        activity.importPdf(project ?: return, withProgressShown, skipImportConfirmation, true)
    }
}
