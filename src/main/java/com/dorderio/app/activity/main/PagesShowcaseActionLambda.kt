package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.view.FloatingActionButton

/**
 * Clicks the button when the user taps the showcase target.
 */
internal class PagesShowcaseActionLambda(private val button: FloatingActionButton) : (TapTargetAction) -> Unit {

    override fun invoke(action: TapTargetAction) {
        // Only a click on the target presses the button; other actions are ignored.
        if (action == TapTargetAction.CLICK)
            button.callOnClick()
    }

}
