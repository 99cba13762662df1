/*
 * Adds the two buttons to an alert builder for the design editor; the caller builds and shows the
 * alert.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ThemeChangedAlert(private val editor: DesignEditorActivity) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(it: AlertBuilder<DialogInterface>) {
        // Only the save-and-reopen handler is given the editor; the ignore handler gets no editor.
        it.positiveButton(R.string.save_and_reopen, ThemeChangedSaveAndReopen(editor))
        it.negativeButton(R.string.ignore, ThemeChangedIgnored)
    }
}
