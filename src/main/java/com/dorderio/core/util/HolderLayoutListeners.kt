package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/*
 * The listeners a recycler view holder uses to run code once one of its views can be laid out
 * (RecyclerViewHolder.runWhenLaidOut): a pre-draw listener that waits for the right moment and
 * an attach listener that drops both when the item view leaves the window.
 */

/** Holds the two listeners weakly, so that either of them can remove both. */
class LayoutListenerHolder {
    var preDraw: WeakReference<ViewTreeObserver.OnPreDrawListener>? = null
    var attach: WeakReference<View.OnAttachStateChangeListener>? = null

    /** Removes both listeners from [view] and forgets them. */
    fun removeFrom(view: View) {
        preDraw?.get()?.let { listener ->
            view.viewTreeObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(listener)
        }
        attach?.get()?.let { view.removeOnAttachStateChangeListener(it) }
        preDraw = null
        attach = null
    }
}

/**
 * Before the next draw of [view], runs [onLayout] once the activity is laid out with no pending
 * configuration change, [view] is laid out, [fragment] (if any) is alive and [itemView] is in a
 * parent; then removes itself. Until then it keeps waiting.
 */
class PreDrawListener<V : View>(
    view: V,
    itemView: View,
    fragment: Fragment?,
    private val listeners: LayoutListenerHolder,
    private val onLayout: (V) -> Unit
) : ViewTreeObserver.OnPreDrawListener {
    private val viewRef = WeakReference(view)
    private val itemViewRef = WeakReference(itemView)
    private val fragmentRef = fragment?.let(::WeakReference)

    override fun onPreDraw(): Boolean {
        val view = viewRef.get() ?: return true
        val itemView = itemViewRef.get()

        if (itemView == null || fragmentRef != null && fragmentRef.get()?.isAlive != true) {
            listeners.removeFrom(view)
            return true
        }

        val activity = view.toolbarActivity
        val ready = (activity == null || !activity.configChanged && activity.isWindowLaidOut) &&
            view.isLaidOut && itemView.parent != null

        if (ready) {
            listeners.removeFrom(view)
            onLayout(view)
        }

        return true
    }
}

/** Drops both listeners when the view is detached from its window. */
class AttachStateListener(private val listeners: LayoutListenerHolder) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {}

    override fun onViewDetachedFromWindow(view: View) {
        listeners.removeFrom(view)
    }
}
