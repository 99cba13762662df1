/*
 * Keeps a child view positioned above a Snackbar or library bottom navigation that it depends on
 * inside a CoordinatorLayout. Each Snackbar alignment records a timestamp, so navigation moves
 * within 30 ms afterward do not override it. When a Snackbar is removed, the child realigns to the
 * first navigation bar among its dependencies, if any.
 */
package com.dorderio.app.widget

import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar

class AHBottomNavigationFabBehavior(
    var bottomOffset: Int
) : CoordinatorLayout.Behavior<View>() {
    /**
     * Milliseconds of the last Snackbar alignment, read by the navigation branch.
     */
    var lastSnackbarTime: Long = 0

    fun alignToDependency(child: View?, dependency: View?) {
        if (child != null) {
            when (dependency) {
                is Snackbar.SnackbarLayout -> {
                    lastSnackbarTime = System.currentTimeMillis()
                    // The child sits its bottom margin above the dependency's top, raised further
                    // by translationY scaled by bottomOffset over height, e.g. translationY 50,
                    // bottomOffset 40, height 100 subtracts 20.
                    child.y = dependency.y - (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin - dependency.translationY * bottomOffset / dependency.height
                }
                is com.aurelhubert.ahbottomnavigation.AHBottomNavigation -> {
                    // Ignore navigation movement right after a Snackbar moved the view
                    if (System.currentTimeMillis() - lastSnackbarTime < 30L)
                        return

                    child.y = dependency.y - (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin - dependency.translationY * bottomOffset / dependency.height
                }
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
        dependency is Snackbar.SnackbarLayout || dependency is com.aurelhubert.ahbottomnavigation.AHBottomNavigation || super.layoutDependsOn(parent, child, dependency)

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        alignToDependency(child, dependency)

        return super.onDependentViewChanged(parent, child, dependency)
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        if (dependency is Snackbar.SnackbarLayout) {
            // Without this the child would stay where the Snackbar left it; with no navigation
            // dependency nothing moves.
            parent.getDependencies(child)
                .filterIsInstance<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>()
                .firstOrNull()
                ?.let { alignToDependency(child, it) }
        }

        super.onDependentViewRemoved(parent, child, dependency)
    }
}
