/*
 * Builds the proceed dialog on an AlertBuilder: a Proceed button bound to ProceedClickListener
 * with every constructor value passed through, and a cancel button using the no-op
 * ProceedCancelListener. Only the positive path sets accepted to true; cancel leaves it unchanged.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class ProceedSetup(private val accepted: Ref.BooleanRef, private val activity: ToolbarActivity,
                           private val project: Project?, private val withProgressShown: Boolean,
                           private val skipImportConfirmation: Boolean) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(p1: AlertBuilder<*>) = with(p1) {
        positiveButton(R.string.proceed,
                ProceedClickListener(accepted, activity, project, withProgressShown, skipImportConfirmation))
        negativeButton(android.R.string.cancel, ProceedCancelListener)
    }
}
