/*
 * Insets listener that sets a view's height to a fixed starting height plus the top system window
 * inset, then requests a new layout.
 */
package com.dorderio.core.activity

import android.view.View
import androidx.core.view.WindowInsetsCompat

internal class InsetsHeightApplier(
    private val initialHeight: Int
) : (View, WindowInsetsCompat) -> Unit {
    override operator fun invoke(v: View, insets: WindowInsetsCompat) = v.run {
        // Built from the stored initial height rather than the current one, so repeated inset
        // dispatches don't stack: 56 plus a 24 inset gives 80 every time.
        @Suppress("DEPRECATION")
        layoutParams.height = initialHeight + insets.systemWindowInsetTop

        requestLayout()
    }
}
