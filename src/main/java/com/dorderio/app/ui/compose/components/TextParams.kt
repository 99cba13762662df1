package com.dorderio.app.ui.compose.components

import android.view.Gravity
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes

/**
 * How [CoreText] draws its text. Unset values keep the text view's own: the text appearance style,
 * the colour, the line limit, the text size in sp and the auto-size bounds in sp (auto-sizing runs
 * when both bounds, or one bound and [textSizeSp], are given), and a style attribute the view is
 * created with.
 */
data class TextParams(
    @StyleRes val appearanceRes: Int? = null,
    @ColorInt val textColor: Int? = null,
    val maxLines: Int? = null,
    val gravity: Int = Gravity.TOP or Gravity.START,
    val textSizeSp: Int? = null,
    val minTextSizeSp: Int? = null,
    val maxTextSizeSp: Int? = null,
    @AttrRes val defStyleAttr: Int? = null
)
