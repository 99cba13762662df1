/*
 * Fits a view to the bottom system-window inset by growing its height and padding its bottom.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.dorderio.core.base.dpToPx

internal object PageOrderOnCreateViewBottomHeight : Function2<View, WindowInsetsCompat, Unit> {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        // With a 24 px inset, height becomes 48 dp in pixels plus 24; the height is left alone
        // when there are no layout params.
        v.layoutParams?.height = 48f.dpToPx().toInt() + insets.systemWindowInsetBottom

        v.setPadding(
            0,
            0,
            0,
            insets.systemWindowInsetBottom
        )
    }
}
