package com.dorderio.core.util

import androidx.fragment.app.Fragment
import com.dorderio.core.base.getActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * True when the view's activity is missing or destroyed, or a tracked fragment is collected or
 * inactive. With no fragment reference only the activity counts.
 */
fun isTargetGone(target: View, fragmentReference: WeakReference<Fragment>?): Boolean {
    val context = target.context ?: return true
    val activity = context.getActivity()

    if (activity == null || activity.isDestroyed)
        return true
    else if (fragmentReference == null)
        return false

    val f = fragmentReference.get()

    return f == null || !f.isActive
}

fun View.isLaidOutWithSize() = try {
    isLaidOut && (width > 0 || height > 0)
} catch (t: Throwable) {
    if (t is CancellationException) throw t
    L(6, t)
    width > 0 || height > 0
}

/**
 * Runs [onLayout] on this view once the window is laid out and [condition] holds, or right away if that is already
 * the case.
 *
 * @param immediate If `true`, skip the early return and keep the listener after [onLayout] has run, so that it runs on
 * every matching layout.
 *
 * @return An instance to remove the listener or `null` if it wasn't added.
 */
fun <V : View> V.addLayoutListener(
    fragment: Fragment?,
    condition: ((V) -> Boolean)?,
    immediate: Boolean,
    onLayout: (V) -> Unit
): LayoutChangeObserver? {
    val tag = fragment?.view?.tag?.toString()
    // A fragment view tagged with this marker runs onLayout at once, ignoring condition, and
    // registers no listener.
    val executeImmediately = fragment != null
            && fragment.view != null
            && tag != null
            && tag.contains("EXECUTE_LAYOUT_CHANGES_IMMEDIATELY")

    if (executeImmediately) {
        onLayout(this)
        return null
    } else if (!immediate) {
        val activity = toolbarActivity

        // Already laid out with no pending config change, so it runs now and returns null without
        // keeping a listener.
        if ((activity == null || (!activity.configChanged && activity.isWindowLaidOut)) &&
            (condition == null || condition(this)) &&
            (fragment == null || fragment.isActive)
        ) {
            onLayout(this)
            return null
        }
    }

    val observer = LayoutChangeObserver()

    val globalListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Weak references keep the listener from holding the view or fragment alive.
        private val viewReference = WeakReference(this@addLayoutListener)
        private val fragmentReference = fragment?.let(::WeakReference)

        override fun onGlobalLayout() {
            val v = viewReference.get()

            if (v == null || isTargetGone(v, fragmentReference)) {
                observer.removeListeners(v, this)
            } else {
                val activity = v.toolbarActivity

                if ((activity == null || activity.isWindowLaidOut) &&
                    (condition == null || condition(v))
                ) {
                    // Reset the activity's config change flag before running the callback
                    v.toolbarActivity?.configChanged = false

                    // Removed before onLayout, so it runs only once even if the callback triggers
                    // another layout pass.
                    if (!immediate)
                        observer.removeListeners(v, this)

                    onLayout(v)
                }
            }
        }
    }

    val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
        }

        override fun onViewDetachedFromWindow(view: View) {
            // Detaching from the window drops the listeners through the observer.
            observer.removeListeners(view, attachListener = this)
        }
    }

    // The observer holds the listeners only weakly; the view tree observer and the attach listener
    // list keep them alive.
    observer.globalListener = WeakReference(globalListener)
    observer.attachListener = WeakReference(attachListener)

    val activity = toolbarActivity

    // Reached only with immediate set or after the early check failed, so with immediate it can
    // run now and again on each matching layout.
    if ((activity == null || (!activity.configChanged && activity.isWindowLaidOut)) &&
        (condition == null || condition(this)) &&
        (fragment == null || fragment.isActive)
    ) {
        onLayout(this)
    }

    viewTreeObserver?.addOnGlobalLayoutListener(globalListener)
    addOnAttachStateChangeListener(attachListener)

    return observer
}
fun View.addLayoutListener(
    condition: ((View) -> Boolean)? = null,
    immediate: Boolean = false,
    block: (View) -> Unit
) =
    addLayoutListener<View>(null, condition, immediate, block)

@JvmName("addParentLayoutListener")
fun ViewGroup.addLayoutListener(fragment: Fragment?, block: (ViewGroup) -> Unit) =
    addLayoutListener<ViewGroup>(fragment, null, false, block)

/**
 * Runs [onLayout] once this view is laid out with a non-zero size, or right away if it already is.
 */
fun <V : View> V.onLaidOutOrNow(fragment: Fragment?, onLayout: (V) -> Unit) =
    addLayoutListener<V>(fragment, { it.isLaidOutWithSize() }, false, onLayout)

/**
 * Runs [onLayout] once this view is laid out with a non-zero size, or right away if it already is.
 */
fun <V : View> V.onLaidOut(onLayout: V.() -> Unit) {
    onLaidOutOrNow<V>(null, onLayout)
}
