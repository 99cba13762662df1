/*
 * Adds every queued view to the given row, then clears the shared list so later calls add only
 * newly queued views.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup

class AddActionViewsOnLayout(private val actionViewsToAddAfterLayout: MutableList<View>) : (ViewGroup) -> Unit {
    override fun invoke(actionsRow: ViewGroup) {
        for (imageView in actionViewsToAddAfterLayout)
            actionsRow.addView(imageView)

        actionViewsToAddAfterLayout.clear()
    }
}
