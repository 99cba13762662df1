/*
 * Predicate accepting an element action whose type appears in the given list; an empty list
 * accepts nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

internal class RemoveActionTypeFilter(
    private val removeActionTypes: List<ElementActionType>
) : (ElementAction) -> Boolean {
    override fun invoke(action: ElementAction): Boolean {
        return action.type in removeActionTypes
    }
}
