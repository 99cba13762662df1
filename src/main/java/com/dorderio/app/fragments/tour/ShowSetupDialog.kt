package com.dorderio.app.fragments.tour

import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.activity.ToolbarActivity

/**
 * Moves the set-up flow from this dialog step to [next]: the next step's dialog is shown and this
 * one closes. [forward] tells the direction of the move; dialogs open without a slide, so both
 * directions show the same way.
 */
fun DialogScreenFragment.showScreen(next: DialogScreen, @Suppress("UNUSED_PARAMETER") forward: Boolean) {
    (activity as? ToolbarActivity)?.showDialog(next)
    dismiss()
}
