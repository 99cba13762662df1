/*
 * Posts a cmdExecuteElementAction event carrying ElementActionType.ReplaceImage, with zero delay.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event

internal object ReplaceImageAction : () -> Unit {
    override fun invoke() {
        Event("cmdExecuteElementAction", ElementActionType.ReplaceImage).postDelayed(0)
    }
}
