/*
 * Pads a view left and right by the side system-window insets and sets its top and bottom padding
 * to zero.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

internal object PageOrderOnCreateViewPaddingLeftRight : Function2<View, WindowInsetsCompat, Unit> {
    override fun invoke(v: View, insets: WindowInsetsCompat) = v.setPadding(
        insets.systemWindowInsetLeft,
        0,
        insets.systemWindowInsetRight,
        0
    )
}
