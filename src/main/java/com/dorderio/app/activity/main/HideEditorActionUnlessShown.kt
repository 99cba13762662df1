/*
 * Sets the editor action container to GONE unless actionVisible is set. When it is set, the
 * visibility is left as it is.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.FrameLayout
import com.dorderio.presentations.R.id as ViewIds

internal class HideEditorActionUnlessShown(
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        if (!activity.actionVisible.value) {
            activity.findViewById<FrameLayout>(ViewIds.rlEditorAction).visibility = View.GONE
        }
    }
}
