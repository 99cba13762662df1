/*
 * A callable that, when invoked, drops one element id from the activity's failed ids.
 */
package com.dorderio.app.activity.main

private class RemoveFailedIdAction(
    private val activity: DesignEditorActivity,
    private val willReplaceSvgId: String
) : () -> Unit {
    override operator fun invoke() {
        activity.failedIds.remove(willReplaceSvgId)
    }
}
