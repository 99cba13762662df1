/*
 * Accepts element actions whose type is Bold, Italic or Underline, and rejects all other types.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

object TextStyleActionFilter : (ElementAction) -> Boolean {
    override fun invoke(action: ElementAction): Boolean =
        action.type == ElementActionType.Bold ||
        action.type == ElementActionType.Italic ||
        action.type == ElementActionType.Underline
}
