/*
 * Matches element actions whose type is Alignment, for use as a predicate over ElementAction
 * values.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

object AlignmentActionFilter : (ElementAction) -> Boolean {
    override fun invoke(action: ElementAction): Boolean =
        action.type == ElementActionType.Alignment
}
