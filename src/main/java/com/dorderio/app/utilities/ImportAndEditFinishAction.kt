/*
 * Completion callback handed to the editor redirect: it finishes the activity, or, when
 * finishOnEdit is false, only closes the progress dialog.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

internal class ImportAndEditFinishAction(
    private val finishOnEdit: Boolean,
    private val activity: ToolbarActivity
) : () -> Unit {
    override fun invoke() {
        if (finishOnEdit)
            activity.finish()
        else
            activity.dismissProgressDialog()
    }
}
