/*
 * Sets a view's bottom margin from the window insets so that it clears the system bar and the
 * bottom navigation.
 */
package com.dorderio.app.fragments.create

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.presentations.R

internal object FormatsOnCreateViewInsets : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(view: View, insets: WindowInsetsCompat) {
        (view.layoutParams as ViewGroup.MarginLayoutParams).let {
            // The margin is the inset plus the navigation height plus 8 dp, truncated to whole
            // pixels. For example, 63 + 147 + 21 gives 231 px. requestLayout then applies the new
            // margin.
            it.bottomMargin = insets.systemWindowInsetBottom + getDimensionPixelSize(R.dimen.bottom_navigation_height) + dpToPx(8).toInt()
            view.requestLayout()
        }
    }
}
