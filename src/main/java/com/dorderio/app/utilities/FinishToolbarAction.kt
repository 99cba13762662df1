/*
 * Callback object that finishes its stored toolbar activity each time it is invoked.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

class FinishToolbarAction(
    private val activity: ToolbarActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
