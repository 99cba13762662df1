package com.dorderio.app.activity.main

import android.graphics.Rect
import com.dorderio.app.ui.compose.editor.EditorTopBarAction

/** Looks up the on-screen [Rect] bounds of an [EditorTopBarAction] by its type */
class ExportActionBounds(private val editor: EditorActivity) : (EditorTopBarAction) -> Rect? {
    /**
     * Returns null when no bounds have been recorded for this action type.
     */
    override fun invoke(it: EditorTopBarAction) = editor.topBarActionBounds[it.type]
}
