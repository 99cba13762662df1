/*
 * Predicate that accepts element actions of type Group or Layers and rejects every other type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

object GroupOrLayersActionFilter : (ElementAction) -> Boolean {
    override fun invoke(action: ElementAction): Boolean =
        action.type == ElementActionType.Group || action.type == ElementActionType.Layers
}
