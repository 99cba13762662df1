/*
 * Holds an editor action and, when invoked, saves the design with a reason naming that action in
 * lowercase and false.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.nameLowercase

internal class DeferredActionSave(
    private val activity: DesignEditorActivity,
    private val action: DesignEditorActivity.ActionOnSave
) : () -> Unit {
    override fun invoke() {
        activity.save("before triggering action ${action.nameLowercase}", false)
    }
}
