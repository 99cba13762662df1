package com.dorderio.app.ui.compose.components

import android.graphics.Color
import android.widget.ImageView
import androidx.annotation.ColorInt

/**
 * How [CoreImage] draws its icon: the tint of the image (none keeps the drawable's own colours),
 * how the image is scaled into the view, and a plain background colour (transparent by default).
 */
data class ImageParams(
    @ColorInt val tint: Int? = null,
    val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
    @ColorInt val backgroundColor: Int = Color.TRANSPARENT
)
