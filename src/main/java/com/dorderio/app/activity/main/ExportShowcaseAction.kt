package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

/** Performs an [andDo] action if the user taps through the export showcase tool tip **/
class ExportShowcaseAction(private val andDo: () -> Unit) : (TapTargetAction) -> Unit {
    /**
     * Only CLICK runs andDo; every other tap-target action does nothing.
     */
    override fun invoke(exportShowcaseAction: TapTargetAction) {
        if (exportShowcaseAction == TapTargetAction.CLICK)
            andDo()
    }
}
