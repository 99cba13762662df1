/*
 * Hides the editor action header only when no action, no action header and no busy state are
 * active.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import com.dorderio.presentations.R.id as ViewIds

internal class HideEditorActionHeaderUnlessShown(
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        // All three conditions must be false. If any one holds, the header keeps its current
        // visibility.
        if (!activity.actionVisible.value && !activity.actionHeaderVisible.value && !activity.isBusy) {
            activity.findViewById<LinearLayout>(ViewIds.rlEditorActionHeader).visibility = View.GONE
        }
    }
}
