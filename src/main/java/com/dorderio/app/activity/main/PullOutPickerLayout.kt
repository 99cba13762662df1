/*
 * Returns false until the root has a valid layout, then true only when the captured editor height
 * is positive.
 */
package com.dorderio.app.activity.main

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.core.util.hasValidLayout

class PullOutPickerLayout(private val editorHeight: Int) : (CoordinatorLayout) -> Boolean {
    override fun invoke(root: CoordinatorLayout): Boolean {
        if (!root.hasValidLayout)
            return false

        return editorHeight > 0
    }
}
