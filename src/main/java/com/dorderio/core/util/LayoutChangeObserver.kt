package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Handle of a layout listener added by addLayoutListener: removes its global layout listener and
 * its attach state listener. Holds them only weakly.
 */
class LayoutChangeObserver {
    var globalListener: WeakReference<ViewTreeObserver.OnGlobalLayoutListener>? = null
    var attachListener: WeakReference<View.OnAttachStateChangeListener>? = null

    /** Removes both listeners from the view (the ones given, else the ones held). */
    fun removeListeners(
        view: View?,
        globalListener: ViewTreeObserver.OnGlobalLayoutListener? = null,
        attachListener: View.OnAttachStateChangeListener? = null
    ) {
        val global = globalListener ?: this.globalListener?.get()
        val attach = attachListener ?: this.attachListener?.get()
        if (view != null) {
            try {
                global?.let { view.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
                attach?.let { view.removeOnAttachStateChangeListener(it) }
            } catch (e: IllegalStateException) {
                // A dead view tree observer has no listeners left to remove.
                logException(3, e)
            }
        }
        this.globalListener = null
        this.attachListener = null
    }
}
