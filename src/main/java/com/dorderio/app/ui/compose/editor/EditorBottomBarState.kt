package com.dorderio.app.ui.compose.editor

/**
 * What the editor's bottom bar shows: the page count on the Pages button, whether the bar is
 * shown, whether it runs across the bottom (portrait) rather than down the side, which actions may
 * be shown (only those mapped to true are), and the action whose picker is open, if any.
 */
data class EditorBottomBarState(
    val pagesAmount: Int = 0,
    val visible: Boolean = true,
    val portrait: Boolean = true,
    val permissions: Map<EditorBottomBarAction, Boolean> = emptyMap(),
    val selected: EditorBottomBarAction? = null
)
