package com.dorderio.app.ui.compose.editor

/**
 * What the editor's top bar shows: whether it is shown, whether it runs across the top (portrait)
 * rather than down the side, and its buttons.
 */
data class EditorTopBarState(
    val isVisible: Boolean = true,
    val isPortrait: Boolean = true,
    val actions: List<EditorTopBarAction> = emptyList()
)
