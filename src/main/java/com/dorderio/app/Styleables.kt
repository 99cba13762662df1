package com.dorderio.app

import com.dorderio.presentations.R

/**
 * Attribute sets the app's own views read with obtainStyledAttributes, declared in
 * res/values/attrs.xml.
 */
object Styleables {
    /** ProgressFab: button colour, spacing, progress ring thickness, button size, border thickness. */
    val ProgressFab: IntArray get() = R.styleable.ProgressFab
}
