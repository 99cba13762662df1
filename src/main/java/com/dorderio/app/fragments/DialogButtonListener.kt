package com.dorderio.app.fragments

import android.content.DialogInterface

/**
 * The buttons of the [ColorEditor] dialog: [button] 0 (OK) commits the edited values, 1 (cancel)
 * closes the dialog without posting anything.
 */
internal class DialogButtonListener(private val editor: ColorEditor, private val button: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (button) {
            0 -> editor.commitEdits()
            else -> editor.dismiss()
        }
    }
}
