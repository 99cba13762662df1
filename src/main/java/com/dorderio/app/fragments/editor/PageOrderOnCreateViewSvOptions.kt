/*
 * Pads a view by the side inset on the side that matches the layout direction, but only when
 * svOptions is null; otherwise every padding is zero.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

internal class PageOrderOnCreateViewSvOptions(val svOptions: View?, val isRtl: Boolean) : Function2<View, WindowInsetsCompat, Unit> {
    override fun invoke(v: View, insets: WindowInsetsCompat) = v.setPadding(
        if (svOptions == null && isRtl)
            insets.systemWindowInsetLeft
        else
            0,
        0,
        if (svOptions == null && !isRtl)
            insets.systemWindowInsetRight
        else
            0,
        0
    )
}
