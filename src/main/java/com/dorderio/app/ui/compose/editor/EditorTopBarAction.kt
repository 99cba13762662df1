package com.dorderio.app.ui.compose.editor

import androidx.annotation.DrawableRes

/**
 * One button of the editor's top bar: the action it stands for, whether it can be pressed, its icon
 * and label, and whether it is shown (a hidden button keeps its slot).
 */
data class EditorTopBarAction(
    val type: EditorTopBarActionType,
    val enabled: Boolean = true,
    @DrawableRes val iconResId: Int,
    val label: String,
    val isVisible: Boolean = true
)
