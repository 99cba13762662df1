/*
 * Sets up the buttons of the missing-font alert. Auto fix calls picker.autoFix with this alert's
 * expand flag and false as the last argument. The cancel and OK buttons only close the dialog.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.okButton

internal class FontPickerMissingFontAlert(
    private val item: FontFamily,
    private val picker: FontPicker,
    private val expand: Boolean
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.apply {
            // Only a GoogleFontFamily offers auto fix, with a cancel button; other families get a plain
            // OK.
            if (item is GoogleFontFamily) {
                positiveButton(R.string.auto_fix) { _ -> picker.autoFix(item, expand, false) }
                cancelButton { }
            } else {
                okButton { }
            }
        }
    }
}
