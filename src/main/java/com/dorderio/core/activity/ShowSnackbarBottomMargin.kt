/*
 * Insets listener that sets a view's bottom margin to its starting margin minus the bottom system
 * window inset, for example 16 minus 48 gives -32. The cast throws unless the view has margin
 * layout params.
 */
package com.dorderio.core.activity

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat

internal class ShowSnackbarBottomMargin(
    private val initialMargin: Int
) : (View, WindowInsetsCompat) -> Unit {
    override operator fun invoke(v: View, insets: WindowInsetsCompat) = v.run {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        @Suppress("DEPRECATION")
        p.bottomMargin = initialMargin - insets.systemWindowInsetBottom

        requestLayout()
    }
}
