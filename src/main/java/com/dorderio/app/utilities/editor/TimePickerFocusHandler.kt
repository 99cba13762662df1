/*
 * Treats the field as focused while it has focus or a seek bar drag is active, and calls
 * onFocusChange only when that combined state flips.
 */
package com.dorderio.app.utilities.editor

import kotlin.jvm.internal.Ref

internal class TimePickerFocusHandler(
    private val dragging: Ref.BooleanRef,
    private val focused: Ref.BooleanRef,
    private val onFocusChange: ((focused: Boolean?) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) {
        (hasFocus || dragging.element).let { newFocus ->
            if (newFocus != focused.element) {
                focused.element = newFocus
                onFocusChange?.invoke(newFocus)
            }
        }
    }
}
