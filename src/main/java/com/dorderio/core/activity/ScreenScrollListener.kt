package com.dorderio.core.activity

import android.view.View
import android.view.ViewTreeObserver
import com.dorderio.core.base.toolbarElevation
import com.dorderio.core.fragment.ScreenFragment
import java.lang.ref.WeakReference

/**
 * Lifts the bars of [fragment] while its lift-on-scroll [view] is scrolled away from the top: the
 * tabs of its pager (else of its parent's pager) and its elevated view (else its parent's) get the
 * toolbar elevation, and lose it back at the top. Both are held weakly, as the view tree keeps
 * this listener.
 */
class ScreenScrollListener(view: View, fragment: ScreenFragment) : ViewTreeObserver.OnScrollChangedListener {

    private val viewRef = WeakReference(view)
    private val fragmentRef = WeakReference(fragment)

    override fun onScrollChanged() {
        val fragment = fragmentRef.get() ?: return
        val view = viewRef.get() ?: return
        if (fragment.view == null) return

        val lifted = view.canScrollVertically(-1) || fragment.canScrollUp()

        val pager = fragment.pager
        if (pager == null || !pager.setTabsElevation(lifted))
            fragment.parentScreen?.pager?.setTabsElevation(lifted)

        (fragment.getElevatedView() ?: fragment.parentScreen?.getElevatedView())?.elevation =
            if (lifted) toolbarElevation else 0f
    }
}
