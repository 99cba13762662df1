/*
 * Packages dismissing the activity's progress dialog as a no-argument callable.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

internal class DismissProgressAction(val activity: ToolbarActivity) : () -> Unit {
    override fun invoke() {
        activity.dismissProgressDialog()
    }
}
