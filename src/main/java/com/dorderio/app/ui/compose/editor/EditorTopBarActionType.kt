/*
 * Defines the editor top bar actions and sorts them into three fixed groups: multimedia, undo/redo
 * and export. Only DONE sets alwaysAccentColor to true.
 */
package com.dorderio.app.ui.compose.editor

enum class EditorTopBarActionType(
    val alwaysAccentColor: Boolean = false
) {
    ANIMATION,
    LAYERS,
    UNDO,
    REDO,
    MORE,
    PRINT,
    DOWNLOAD,
    SHARE,
    SAVE,
    DONE(true);

    companion object {
        private val MULTIMEDIA = listOf(
            ANIMATION,
            LAYERS
        )

        private val UNDO_REDO = listOf(
            UNDO,
            REDO
        )

        private val EXPORT = listOf(
            MORE,
            PRINT,
            DOWNLOAD,
            SHARE,
            SAVE,
            DONE
        )

        /**
         * The three public lists cover every constant exactly once, and each getter hands back the
         * same private list on every call.
         */
        val multimedia: List<EditorTopBarActionType>
            get() = MULTIMEDIA

        val undoRedo: List<EditorTopBarActionType>
            get() = UNDO_REDO

        val export: List<EditorTopBarActionType>
            get() = EXPORT
    }
}
