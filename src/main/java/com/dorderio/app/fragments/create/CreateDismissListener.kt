package com.dorderio.app.fragments.create

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment

/**
 * Closes [fragment] when a dialog it opened on top of itself goes away (the follow-up question of
 * a rating dialog). [kind] tells the callers' dismiss listeners apart; this listener has this one
 * action.
 */
class CreateDismissListener(private val fragment: DialogFragment, private val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (fragment.isAdded)
            fragment.dismissAllowingStateLoss()
    }
}
