package com.dorderio.app.fragments

import android.content.DialogInterface

/**
 * A dialog button's click, told apart by [action]: 6 is the email validation step's "skip this for
 * now", which only closes the dialog (the step stays open for later).
 */
class ActionClickListener(private val action: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            6 -> dialog.dismiss()
        }
    }
}
