package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

/** Calls [EditorActivity.print] (the top bar's Print) when the showcase target is clicked **/
class OrderPrintShowcaseAction(private val editor: EditorActivity) : (TapTargetAction) -> Unit {
    /**
     * Any tap-target action other than CLICK is ignored.
     */
    override fun invoke(it: TapTargetAction) {
        if (it == TapTargetAction.CLICK)
            editor.print()
    }
}
