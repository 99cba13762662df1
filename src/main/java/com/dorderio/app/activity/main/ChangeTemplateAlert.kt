/*
 * Fills an Anko alert builder for the editor's change-template prompt: it logs the request, then
 * wires the change-template button to ChangeTemplateConfirmed and cancel to
 * ChangeTemplateDeclined.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ChangeTemplateAlert(private val activity: DesignEditorActivity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(ab: AlertBuilder<*>) {
        Logger2.d("Editor: Change template")
        with(ab) {
            positiveButton(R.string.change_template, ChangeTemplateConfirmed(activity))
            negativeButton(android.R.string.cancel, ChangeTemplateDeclined)
        }
    }
}
