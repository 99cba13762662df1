package com.dorderio.core.util

import android.graphics.Color
import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import java.lang.ref.WeakReference

/**
 * Receives the palette of an image's edge colours (see setContrastColor): when the dominant edge colour stands out
 * too little from [backgroundColor], the view still showing the image (its tag is still [tag]) is tinted black on a
 * light background ([isBackgroundLight]) or white on a dark one.
 */
internal class ContrastColorListener(
    private val isBackgroundLight: Boolean,
    private val backgroundColor: Int,
    private val tag: Any?,
    private val viewRef: WeakReference<ImageView>
) : Palette.PaletteAsyncListener {

    override fun onGenerated(palette: Palette?) {
        val edgeColor = palette?.dominantSwatch?.rgb ?: return
        val view = viewRef.get()?.takeIf { it.tag == tag } ?: return

        // Below 3:1 (the contrast asked of icons and graphics) the image blends into the background
        val contrast = ColorUtils.calculateContrast(
            ColorUtils.setAlphaComponent(edgeColor, 255),
            ColorUtils.setAlphaComponent(backgroundColor, 255)
        )

        if (contrast < 3.0)
            view.setColorFilter(if (isBackgroundLight) Color.BLACK else Color.WHITE)
    }
}
