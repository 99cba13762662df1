/*
 * Moves a view's bottom margin above the system window inset, the bottom navigation height and 8
 * dp, then lays the view out again.
 */
package com.dorderio.app.fragments.create

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.presentations.R

internal object ApplyBottomInsets : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(btn: View, insets: WindowInsetsCompat) {
        (btn.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            insets.systemWindowInsetBottom + getDimensionPixelSize(R.dimen.bottom_navigation_height) + dpToPx(8).toInt()
        btn.requestLayout()
    }
}
