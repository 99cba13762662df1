package com.dorderio.app.model

/**
 * The flips, rotation and opacity already drawn into an element's stored thumbnail. The adjust
 * functions give what is left to apply to the thumbnail for it to show the element's current state.
 */
data class ThumbState(
    val flippedHorizontally: Boolean,
    val flippedVertically: Boolean,
    val rotation: Float,
    val opacity: Float
) {
    fun adjustFlippedHorizontally(current: Boolean): Boolean = current != flippedHorizontally

    fun adjustFlippedVertically(current: Boolean): Boolean = current != flippedVertically

    fun adjustRotation(current: Float): Float = current - rotation

    /** The alpha to show the thumbnail at for the element to look [current] opaque */
    fun adjustedOpacity(current: Float): Float =
        if (opacity > 0f) (current / opacity).coerceIn(0f, 1f) else current

    fun adjustAlpha(current: Float): Float = adjustedOpacity(current)
}
