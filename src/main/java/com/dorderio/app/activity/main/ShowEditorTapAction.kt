/*
 * Opens the layers panel only when the showcase target is clicked; any other action is ignored.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

internal class ShowEditorTapAction(private val editor: DesignEditorActivity) : (TapTargetAction) -> Unit {
    override fun invoke(action: TapTargetAction) {
        if (action == TapTargetAction.CLICK)
            editor.showLayers(false)
    }
}
