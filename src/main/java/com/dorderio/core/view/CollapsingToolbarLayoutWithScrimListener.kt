/*
 * CollapsingToolbarLayout that reports scrim visibility. Each setScrimsShown call runs the
 * superclass first, then passes the shown flag to the single listener set by setScrimListener; a
 * later call replaces that listener.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.CollapsingToolbarLayout

open class CollapsingToolbarLayoutWithScrimListener : CollapsingToolbarLayout {
    private var scrimListener: ((Boolean) -> Unit)? = null

    fun setScrimListener(listener: (Boolean) -> Unit) {
        scrimListener = listener
    }

    override fun setScrimsShown(shown: Boolean, animate: Boolean) {
        super.setScrimsShown(shown, animate)
        // The listener runs on every call, not only when the flag changes.
        scrimListener?.invoke(shown)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
