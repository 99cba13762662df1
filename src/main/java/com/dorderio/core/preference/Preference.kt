package com.dorderio.core.preference

import android.content.Context
import android.util.AttributeSet

/** The base of the app's own preference rows: an AndroidX preference with all four view constructors. */
open class Preference : androidx.preference.Preference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
