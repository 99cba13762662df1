package com.dorderio.core.util

import android.view.View
import androidx.fragment.app.Fragment

/*
 * The other call forms of the layout listeners of LayoutChanges.kt (addLayoutListener): run once
 * when laid out (onLaidOut), or on every matching layout (onLayoutChange).
 */

/** As [onLaidOut], skipped when [fragment] is no longer active by then. */
fun <V : View> V.onLaidOut(fragment: Fragment?, onLayout: V.() -> Unit) {
    onLaidOutOrNow<V>(fragment, onLayout)
}

/** Runs [onLayout] with [view] once it is laid out with a non-zero size; nothing for a null view. */
fun <V : View> onLaidOut(view: V?, onLayout: (V) -> Unit) {
    view?.onLaidOutOrNow(null, onLayout)
}

/** As the form above, skipped when [fragment] is no longer active by then. */
@JvmName("onViewLaidOut")
fun <V : View> onLaidOut(view: V?, fragment: Fragment?, onLayout: (V) -> Unit) {
    view?.onLaidOutOrNow(fragment, onLayout)
}

/** Runs [block] now if laid out and on each later layout of this view while [fragment] is active. */
fun <V : View> V.onLayoutChange(fragment: Fragment?, block: (V) -> Unit): LayoutChangeObserver? =
    addLayoutListener(fragment, null, true, block)

/** Runs [block] on each layout of this view for which [condition] holds (now too, if it already holds). */
fun <V : View> V.onLayoutChange(condition: (V) -> Boolean, block: (V) -> Unit): LayoutChangeObserver? =
    addLayoutListener(null, condition, true, block)
