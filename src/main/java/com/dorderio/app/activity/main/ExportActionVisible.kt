package com.dorderio.app.activity.main

import com.dorderio.app.ui.compose.editor.EditorTopBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType

/** Returns whether the [EditorTopBarAction] [it] is visible and refers to an export option. false
 * otherwise. */
object ExportActionVisible: (EditorTopBarAction) -> Boolean {
    /**
     * Both conditions must hold: hidden export actions are never matched.
     */
    override fun invoke(it: EditorTopBarAction): Boolean =
        it.isVisible && it.type in EditorTopBarActionType.export
}
