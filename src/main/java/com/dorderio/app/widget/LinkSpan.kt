package com.dorderio.app.widget

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import androidx.annotation.ColorInt

/**
 * A tappable part of a text, drawn in [textColor]; while a finger is down on it
 * (ClickableMovementMethod sets [isPressed]) it takes [pressedTextColor] on
 * [pressedBackgroundColor]. Subclasses say what a tap does in onClick.
 */
abstract class LinkSpan(
    @ColorInt private val textColor: Int,
    @ColorInt private val pressedTextColor: Int,
    @ColorInt private val pressedBackgroundColor: Int
) : ClickableSpan() {

    var isPressed = false

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = if (isPressed) pressedTextColor else textColor
        ds.bgColor = if (isPressed) pressedBackgroundColor else Color.TRANSPARENT
    }
}
