/*
 * Builds an EditorTopBarState by copying its three arguments unchanged. As a suspend lambda, it
 * can serve as a suspending combining function.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ui.compose.editor.EditorTopBarState

val combineEditorTopBarState: suspend (
    formatIsImage: Boolean,
    canPay: Boolean,
    fontFamilies: List<*>
) -> EditorTopBarState = { formatIsImage, canPay, fontFamilies ->
    EditorTopBarState(
        formatIsImage = formatIsImage,
        canPay = canPay,
        fontFamilies = fontFamilies
    )
}
