/*
 * Dialog callback that asks the editor to save with the REOPEN action, passing false as the second
 * argument.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.activity.main.DesignEditorActivity.ActionOnSave

internal class ThemeChangedSaveAndReopen(private val editor: DesignEditorActivity) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        editor.performSaveAction(ActionOnSave.REOPEN, false)
    }
}
