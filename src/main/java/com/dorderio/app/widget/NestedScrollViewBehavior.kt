/*
 * Extends the app bar behaviour so that positive nested pre-scroll that the bar fully consumes is
 * summed and replayed as a fling of that bar when the nested scroll stops. onNestedPreScroll
 * records the amount in pendingFling and the bar in flingLayout, and onStopNestedScroll spends
 * both and resets lastDy. onStartNestedScroll first passes a zero-velocity fling to onNestedFling.
 * An optional ScrollBlocker can veto requests to bring a child rectangle on screen.
 */
package com.dorderio.app.widget

import android.graphics.Rect
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import kotlin.math.abs

class NestedScrollViewBehavior(
  private val blocker: ScrollBlocker? = null
) : AppBarLayout.Behavior() {

  /**
   * Polled on each rectangle request; returning true makes onRequestChildRectangleOnScreen return
   * false without asking the base behaviour.
   */
  interface ScrollBlocker {
    fun isBlocked(): Boolean
  }

  /**
   * The dy of the previous pre-scroll, compared with the next one so that near-equal steps add
   * nothing.
   */
  var lastDy = 0

  /**
   * Accumulated fling velocity: each counted step adds dy times 20, so counted steps of 10 and 16
   * give 520; any negative dy clears it.
   */
  var pendingFling = 0

  /**
   * Held weakly; if the bar has been collected, onStopNestedScroll issues no fling and leaves
   * pendingFling as it is.
   */
  var flingLayout: WeakReference<AppBarLayout>? = null

  override fun onRequestChildRectangleOnScreen(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, rectangle: Rect, immediate: Boolean): Boolean {
    return blocker?.isBlocked() != true && super.onRequestChildRectangleOnScreen(coordinatorLayout, child, rectangle, immediate)
  }

  override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

    if (dy < 0)
      pendingFling = 0

    // The base call has already filled consumed, so only steps the bar took in full count, and
    // only when they differ from the last step by more than 4: lastDy 10 and dy 12 adds nothing,
    // lastDy 10 and dy 16 adds 320.
    if (dy > 0 && consumed[1] == dy && abs(lastDy - dy) > 4) {
      flingLayout = WeakReference(child)
      pendingFling += dy * 20
    }

    lastDy = dy
  }

  override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
    onNestedFling(parent, child, target, 0f, 0f, false)
    return super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type)
  }

  override fun onStopNestedScroll(parent: CoordinatorLayout, abl: AppBarLayout, target: View, type: Int) {
    // Replay the accumulated scroll as a fling of the app bar
    if (pendingFling > 0)
      flingLayout?.get()?.let {
        onNestedFling(parent, it, target, 0f, pendingFling.toFloat(), false)
        // State is cleared only after a fling is issued, so the next gesture starts from zero.
        pendingFling = 0
        lastDy = 0
        flingLayout = null
      }

    super.onStopNestedScroll(parent, abl, target, type)
  }

  companion object
}
