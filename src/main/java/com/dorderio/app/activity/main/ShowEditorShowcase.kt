/*
 * Once the top bar has been laid out, points a showcase at its layers action, with a two-line
 * title for layers and search-and-replace.
 */
package com.dorderio.app.activity.main

import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.showShowcase
import com.dorderio.presentations.R
import com.dorderio.core.util.ShowcaseTarget

internal class ShowEditorShowcase(private val editor: DesignEditorActivity) : (ComposeView) -> Unit {
    override fun invoke(onLaidOut: ComposeView) {
        // The layout view passed in is not used; only the stored bounds of the layers action
        // matter.
        val layersRect = editor.topBarActionBounds[EditorTopBarActionType.LAYERS]

        // If those bounds have not been recorded, no showcase is shown.
        if (layersRect != null) {
            // The showcase is tied to the prefsShowcaseLayers key, and taps on it go to
            // ShowEditorTapAction.
            editor.showShowcase(
                ShowcaseTarget(
                    layersRect,
                    "${getTextResource(R.string.layers)}\n${getTextResource(R.string.search_and_replace)}",
                    getTextResource(R.string.for_simple_and_quick_text_editing_try_it_now)
                ),
                R.string.prefsShowcaseLayers,
                onClickTarget = ShowEditorTapAction(editor)
            )
        }
    }
}
