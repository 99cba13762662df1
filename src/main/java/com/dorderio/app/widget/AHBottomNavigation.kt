/*
 * Extends the library bottom navigation so it can take up a bottom inset, and provides a helper
 * that places a view in a CoordinatorLayout above the bar. On each size change the inset is
 * written into a private field of the parent class by reflection and the layout is adjusted, after
 * which test keys are applied.
 */
package com.dorderio.app.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.app.BottomTab
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import java.lang.reflect.Field
import java.util.concurrent.CancellationException

class AHBottomNavigation : com.aurelhubert.ahbottomnavigation.AHBottomNavigation {
    /**
     * Inset in pixels, set by callers; zero or less makes applyInsetBottom do nothing.
     */
    var insetBottom: Int = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun applyInsetBottom() {
        val sdkInt = Build.VERSION.SDK_INT
        // On API 32 and above, tablets skip the adjustment entirely.
        if (sdkInt >= 32 && com.dorderio.core.base.getBoolean(R.bool.is_tablet)) return

        if (insetBottom > 0) {
            try {
                // The library keeps its bottom inset in a private field
                val field: Field = com.aurelhubert.ahbottomnavigation.AHBottomNavigation::class.java.getDeclaredField("I")

                field.isAccessible = true

                field.setInt(this, insetBottom)

                // Above API 29 a negative bottom margin pushes the bar down by the inset;
                // otherwise the first child grows, e.g. bar height 56 plus inset 24 gives 80.
                if (sdkInt > 29) {
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = -insetBottom

                    requestLayout()
                } else {
                    val cutoutContainer = getChildAt(0)

                    cutoutContainer.layoutParams.height =
                        getDimensionPixelSize(R.dimen.bottom_navigation_height) + insetBottom

                    cutoutContainer.requestLayout()
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown; any other failure, such as a missing field, is only
                // logged.
                if (e is CancellationException) throw e
                Logger2.log(6, e)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        applyInsetBottom()

        BottomTab.applyTestKeys(this)
    }

    companion object {
        @JvmStatic
        fun attachFabBehavior(bottomOffset: Int, view: View) {
            if (view.parent is CoordinatorLayout) {
                val p = view.layoutParams as CoordinatorLayout.LayoutParams
                val ahH = getDimensionPixelSize(R.dimen.bottom_navigation_height)
                
                // Raising only when below the bar height keeps repeated calls from stacking, e.g.
                // margin 16 with height 56 becomes 72, and a second call leaves 72.
                if (p.bottomMargin < ahH)
                    p.bottomMargin += ahH

                val b = p.behavior
                // An existing behavior is reused, so only its offset changes.
                if (b is AHBottomNavigationFabBehavior) {
                    b.bottomOffset = bottomOffset
                } else {
                    p.behavior = AHBottomNavigationFabBehavior(bottomOffset)
                }
            }
        }
    }
}
