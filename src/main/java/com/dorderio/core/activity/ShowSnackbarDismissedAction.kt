/*
 * Re-requests window insets for the activity's snackbar anchor view, doing nothing when there is
 * none.
 */
package com.dorderio.core.activity

internal class ShowSnackbarDismissedAction(private val activity: ToolbarActivity):()->Unit {
    override fun invoke() {
        activity.getSnackbarAnchor()?.requestApplyInsets()
    }
}
