/*
 * Pads a view on one side by the matching system-window inset, chosen by layout direction, and
 * pads its bottom.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

internal class PageOrderOnCreateViewRtl(val isRtl: Boolean) : Function2<View, WindowInsetsCompat, Unit> {
    /**
     * When isRtl is true, only the right padding comes from the insets; otherwise only the left
     * does.
     */
    override fun invoke(v: View, insets: WindowInsetsCompat) = v.setPadding(
        if (isRtl) 0 else insets.systemWindowInsetLeft,
        0, if (isRtl) insets.systemWindowInsetRight else 0,
        insets.systemWindowInsetBottom
    )
}
