/*
 * Places header v against the root and content views. It moves v upward when space is short, and
 * pins the content to the bottom when it fits or to the top when it does not. References are weak,
 * so the method does nothing once the root or content is gone.
 */
package com.dorderio.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.presentations.R
import java.lang.ref.WeakReference
import kotlin.math.min

internal class FixHeaderPositionLayout(
    private val flRootRef: WeakReference<View>,
    private val contentRef: WeakReference<View>,
    private val llAppLogoRef: WeakReference<View>
) : (View) -> Unit {
    override fun invoke(v: View) {
        val rootHeight = flRootRef.get()?.height
        val contentHeight = contentRef.get()?.run {
            // A hidden logo's measured height is added to the content height, while a visible logo
            // adds nothing.
            height + (llAppLogoRef.get()?.run { if (visibility == View.VISIBLE) null else measuredHeight } ?: 0)
        }

        if (rootHeight != null && contentHeight != null) {
            // Example: a root of 1000, content of 700 and a header of 200 leave 100 above the
            // header.
            val logoMarginTop = rootHeight - contentHeight - v.height
            val logoMarginTopWithoutMargin = logoMarginTop - ((v.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
            // position from margin top
            val logoPosition = logoMarginTopWithoutMargin + v.resources.getDimension(R.dimen.app_logo_margin) * if (!isBackgroundRemoverFlavor) 2 else if (contentRef.get()?.context?.getToolbarActivity()?.isLandscape == true) 4 else 3
            // Only negative values move the header: -30 lifts it by 30 px, and any positive value
            // leaves it at 0.
            v.translationY = min(0f, logoPosition.toFloat()) // Position from top for small screens under the root bottom
            (contentRef.get()?.layoutParams as? FrameLayout.LayoutParams)?.let { layoutParams ->
                val gravity = if (contentHeight < rootHeight) Gravity.BOTTOM else Gravity.TOP
                // Layout is requested only when the gravity really changes.
                if (layoutParams.gravity != gravity) {
                    layoutParams.gravity = gravity
                    contentRef.get()?.requestLayout()
                }
            }
        }
    }
}
