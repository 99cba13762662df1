/*
 * Widens a side rail to 48 dp plus one side inset, and pads it so its content clears the system
 * bars.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.isRtl

internal class PageOrderOnCreateViewSidePadding(val isRtl: Boolean) : Function2<View, WindowInsetsCompat, Unit> {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        (v.layoutParams)?.run {
            // The side whose inset is added is chosen by the isRtl() call, not by the isRtl
            // property.
            width = 48f.dpToPx().toInt() + if (isRtl()) insets.systemWindowInsetLeft else insets.systemWindowInsetRight
        }

        // Pads the left inset in RTL and the right inset otherwise; the bottom padding always
        // follows the bottom inset.
        v.setPadding(
            if (isRtl) insets.systemWindowInsetLeft else 0,
            0,
            if (isRtl) 0 else insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )
    }
}
