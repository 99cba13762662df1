/*
 * Sends requests to bring a child rectangle on screen to the sibling AppBarLayout when that bar's
 * behavior is a NestedScrollViewBehavior. Otherwise it handles them as a normal scrolling view
 * behavior. The bar is found by scanning the parent's children and kept in a weak reference.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference

class WrappingScrollingViewBehavior : AppBarLayout.ScrollingViewBehavior {

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Weak so it does not hold on to the bar; once it is cleared, the next request searches the
     * children again.
     */
    var appBar: WeakReference<AppBarLayout>? = null

    override fun onRequestChildRectangleOnScreen(
        parent: CoordinatorLayout,
        child: View,
        rectangle: Rect,
        immediate: Boolean
    ): Boolean {
        val appBar = this.appBar?.get() ?: parent.children.find { it is AppBarLayout }?.let { it as? AppBarLayout }?.also { this.appBar = WeakReference(it) }
        val behavior = (appBar?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? NestedScrollViewBehavior

        return if (behavior != null)
            // appBar cannot be null here because behavior came from its layout params; the bar is
            // passed in place of the child.
            behavior.onRequestChildRectangleOnScreen(parent, appBar!!, rectangle, immediate)
        else
            super.onRequestChildRectangleOnScreen(parent, child, rectangle, immediate)
    }
}
