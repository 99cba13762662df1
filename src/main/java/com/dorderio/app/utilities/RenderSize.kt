/*
 * Defines four image render sizes, each pairing a JPEG-style quality from 0 to 100 with a pixel
 * size that measurePixelSize computes from the current display metrics each time it is called.
 */
package com.dorderio.app.utilities

import androidx.annotation.IntRange
import com.dorderio.core.base.getDisplayMetrics2

enum class RenderSize(
    @IntRange(from = 0L, to = 100L) val quality: Int
) {
    TINY(60) {
        override fun measurePixelSize(): Int {
            val displayMetrics = getDisplayMetrics2()
            // On a 1080x1920 display this gives 1080 / 6 = 180 pixels, SMALL gives 360, MEDIUM
            // 1080 and LARGE 1920.
            return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 6
        }
    },
    SMALL(75) {
        override fun measurePixelSize(): Int {
            val displayMetrics = getDisplayMetrics2()
            return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 3
        }
    },
    MEDIUM(80) {
        override fun measurePixelSize(): Int {
            val displayMetrics = getDisplayMetrics2()
            return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
    },
    LARGE(95) {
        override fun measurePixelSize(): Int {
            val displayMetrics = getDisplayMetrics2()
            return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
    };

    abstract fun measurePixelSize(): Int
}
