/*
 * Wraps enterGuestModeWithTerms as a (Boolean) -> Unit and holds every other argument fixed, so
 * callers pass only the confirmed-all-rights flag.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

class EnterGuestModeCallback(
    val activity: ToolbarActivity,
    val forImmediateAction: Boolean,
    val onCancel: () -> Unit,
    val andDo: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(confirmedAllRights: Boolean) = enterGuestModeWithTerms(
        activity = activity,
        forImmediateAction = forImmediateAction,
        confirmedAllRights = confirmedAllRights,
        onCancel = onCancel,
        andDo = andDo
    )
}
