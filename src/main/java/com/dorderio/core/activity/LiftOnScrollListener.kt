package com.dorderio.core.activity

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Lifts [activity]'s app bar while its lift-on-scroll [view] is scrolled away from the top, and
 * lowers it back at the top; only while the main screen is shown, as other screens set the lift
 * themselves. Both are held weakly, as the view tree keeps this listener.
 */
class LiftOnScrollListener(activity: ToolbarActivity, view: View) : ViewTreeObserver.OnScrollChangedListener {

    private val activityRef = WeakReference(activity)
    private val viewRef = WeakReference(view)

    override fun onScrollChanged() {
        val activity = activityRef.get() ?: return
        val view = viewRef.get() ?: return

        if (activity.isMainScreenShown())
            activity.setLiftOnScrollSelected(view.canScrollVertically(-1))
    }
}

/**
 * Keeps [activity]'s [ToolbarActivity.liftOnScrollListener] on the lift-on-scroll view's tree
 * while the view is attached, and takes it off when the view is detached.
 */
class LiftOnScrollAttachListener(activity: ToolbarActivity) : View.OnAttachStateChangeListener {

    private val activityRef = WeakReference(activity)

    override fun onViewAttachedToWindow(v: View) {
        val listener = activityRef.get()?.liftOnScrollListener ?: return
        // Removed first, so a view attached again does not get the listener twice.
        v.viewTreeObserver.removeOnScrollChangedListener(listener)
        v.viewTreeObserver.addOnScrollChangedListener(listener)
        listener.onScrollChanged()
    }

    override fun onViewDetachedFromWindow(v: View) {
        val listener = activityRef.get()?.liftOnScrollListener ?: return
        v.viewTreeObserver.removeOnScrollChangedListener(listener)
    }
}
