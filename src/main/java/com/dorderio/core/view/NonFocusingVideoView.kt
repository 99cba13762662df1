/*
 * A FixedVideoView whose constructor turns off focusability through setFocusableState.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.dorderio.core.util.setFocusableState

class NonFocusingVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0) : FixedVideoView(context, attrs, defStyleAttr, defStyleRes) {
    init {
        setFocusableState(this, false)
    }
}
