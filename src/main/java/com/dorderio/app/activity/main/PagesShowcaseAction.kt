package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

/** Opens the pages when the showcase target is clicked, then goes on with the showcase **/
class PagesShowcaseAction(private val editor: EditorActivity) : (TapTargetAction) -> Unit {
    /**
     * The showcase goes on only after the pages are opened, through PagesShowcaseDone.
     */
    override fun invoke(pagesShowcaseAction: TapTargetAction) {
        if (pagesShowcaseAction == TapTargetAction.CLICK)
            editor.openPages(andDo = PagesShowcaseDone(editor))
    }
}
