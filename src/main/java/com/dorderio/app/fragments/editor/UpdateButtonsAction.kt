/*
 * Posts an event that asks for the element actions to be shown, then runs the optional callback
 * whether or not the event was posted.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.isUserLoggedIn

internal class UpdateButtonsAction(
    private val userAction: Boolean,
    private val fromOnResume: Boolean,
    private val videoParts: VideoParts,
    private val item: VideoPart?,
    private val actions: List<ElementAction>,
    private val callback: (suspend () -> Unit)?
) {
    suspend fun run() {
        // Posts on an explicit user action, or when not coming from onResume while the user is
        // logged in and videoParts is resumed.
        if (userAction || (!fromOnResume && isUserLoggedIn() && videoParts.isResumed)) {
            // Looks up the transition nearest the selected project index, preferring the next one,
            // and uses -1 when there is no item or no index is found.
            val givenTrIndex = item?.let {
                it.findTransitionIndex(
                    videoParts.project,
                    VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
                    videoParts.partOffset + videoParts.selectedPosition
                )
            } ?: -1

            Event(
                "cmdShowElementActions",
                value = givenTrIndex,
                data = actions,
                flag = userAction
            ).postDelayed(0)
        }

        callback?.invoke()
    }
}
