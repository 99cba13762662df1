package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

/**
 * Closes the progress dialog when invoked.
 */
private class DismissProgressAction(val activity: ToolbarActivity) : () -> Unit {
    override fun invoke() {
        activity.dismissProgressDialog()
    }
}
