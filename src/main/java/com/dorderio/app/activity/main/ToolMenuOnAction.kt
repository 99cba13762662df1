package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

/** If no element is selected and the user taps through the tool menu tip, closes an open panel and toggles the
 * tool menu */
class ToolMenuOnAction(private val editor: EditorActivity) : (TapTargetAction) -> Unit {
    /**
     * Does nothing while an element is selected or when the action is not CLICK.
     */
    override fun invoke(it: TapTargetAction) {
        if (editor.selectedElement == null) {
            if (it == TapTargetAction.CLICK) {
                editor.run {
                    if (sheetFragment != null) {
                        // An open panel is closed and the selection cleared before the tool menu
                        // is toggled.
                        closePullOutPicker()
                        clearSelection()
                    }
                }

                editor.toggleToolMenuOn(!editor.canEdit)
            }
        }
    }
}
