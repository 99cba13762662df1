/*
 * Pads a view left and right from the side system-window insets, with top and bottom padding set
 * to zero.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

internal object PageOrderOnCreateViewPaddingOnly : Function2<View, WindowInsetsCompat, Unit> {
    override fun invoke(v: View, insets: WindowInsetsCompat) = v.setPadding(
        insets.systemWindowInsetLeft,
        0,
        insets.systemWindowInsetRight,
        0
    )
}
