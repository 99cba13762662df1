/*
 * Wraps one editor so the tool-menu reset can be passed wherever a () -> Unit is expected.
 */
package com.dorderio.app.activity.main

import kotlinx.coroutines.flow.update

/** Sets [EditorActivity.toolMenuOpen] back to false. */
class ToolMenuOnStateReset(private val editor: EditorActivity) : () -> Unit {
    override operator fun invoke() {
        editor.toolMenuOpen.update { false }
    }
}
