/*
 * Clears the shopping cart only when the activity's backgroundRemovalJobs collection is empty,
 * handing clearShoppingCart a SaveOrExitCheck for the event; otherwise it does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class ClearShoppingCartIfEmpty(
    private val activity: DesignEditorActivity,
    private val event: Event
) : () -> Unit {
    override fun invoke() {
        if (activity.backgroundRemovalJobs.isEmpty()) {
            activity.clearShoppingCart(
                SaveOrExitCheck(
                    event,
                    activity
                )
            )
        }
    }
}
