/*
 * Adds a click modifier that handles taps and optional long presses, drawing an unbounded ripple
 * that can spread past the element's bounds.
 */
package com.dorderio.app.ui.compose.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.ripple
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

@OptIn(ExperimentalFoundationApi::class)
fun Modifier.borderlessClickable(
    onLongClick: (() -> Unit)?,
    onClick: () -> Unit
) = composed {
    // remember keeps one source per composition, so the press state survives recomposition instead
    // of resetting.
    val interactionSource = remember { MutableInteractionSource() }
    combinedClickable(
        interactionSource = interactionSource,
        indication = ripple(bounded = false),
        onLongClick = onLongClick,
        onClick = onClick
    )
}
