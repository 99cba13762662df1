/*
 * Builds an EditorBottomBarState by copying its five arguments field for field, with no filtering
 * or derived values. Because it is a suspend lambda, it can be passed where a suspending function
 * that merges several sources into one bar state is expected.
 */
package com.dorderio.app.activity.main

import android.graphics.Rect
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorBottomBarState

val combineEditorBottomBarState: suspend (
    textCount: Int,
    benusDataLoaded: Boolean,
    videoAvailableInCurrentImageDch: Boolean,
    positions: Map<EditorBottomBarAction, Rect>,
    selectedItem: EditorBottomBarAction
) -> EditorBottomBarState = { textCount, benusDataLoaded, videoAvailableInCurrentImageDch, positions, selectedItem ->
    EditorBottomBarState(
        selectedItem = selectedItem,
        benusDataLoaded = benusDataLoaded,
        videoAvailableInCurrentImageDch = videoAvailableInCurrentImageDch,
        textCount = textCount,
        positions = positions
    )
}
