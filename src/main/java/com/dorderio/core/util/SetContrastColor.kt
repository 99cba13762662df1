/*
 * Picks a contrast color from the edge of an image's visible shape. It shrinks the bitmap to 9×9,
 * takes the first nonzero pixel from the top and from the bottom of each column, and feeds those
 * pixels to Palette, which reports asynchronously to ContrastColorListener.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.palette.graphics.Palette
import java.lang.ref.WeakReference

fun AsyncContext<Bitmap>.setContrastColor(isBackgroundLight: Boolean, backgroundColor: Int, tag: Any?, viewRef: WeakReference<ImageView>) {
    val bitmap = weakRef.get() ?: return
    val bitmapScaled = Bitmap.createScaledBitmap(bitmap, 9, 9, true)
    bitmapScaled.getPixels(IntArray(81), 0, 9, 0, 0, 9, 9)

    val border = ArrayList<Int>()

    for (x in 0 until 9) {
        for (y in 0 until 9) {
            val color = bitmapScaled.getPixel(x, y)

            // Zero is a fully transparent pixel, so an empty column adds nothing, while an opaque
            // image yields 18 colors.
            if (color != 0) {
                border += color
                break
            }
        }

        for (y in 8 downTo 0) {
            val color = bitmapScaled.getPixel(x, y)

            if (color != 0) {
                border += color
                break
            }
        }
    }

    // When every pixel is zero, no palette is generated and the listener never runs.
    if (border.isNotEmpty()) {
        val borderBitmap = Bitmap.createBitmap(border.size, 1, Bitmap.Config.ARGB_8888).apply {
            setPixels(border.toIntArray(), 0, border.size, 0, 0, border.size, 1)
        }

        Palette.Builder(borderBitmap).apply {
            // Clearing the filters keeps near-black and near-white edge colors.
            clearFilters()
        }.generate(ContrastColorListener(isBackgroundLight, backgroundColor, tag, viewRef))
    }
}
