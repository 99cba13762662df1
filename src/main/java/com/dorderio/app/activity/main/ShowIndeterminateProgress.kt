/*
 * Switches the activity's progress bar, found by R.id.progressBar, into indeterminate mode.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.core.view.ProgressBar

internal class ShowIndeterminateProgress(private val activity: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() {
        activity.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
    }
}
