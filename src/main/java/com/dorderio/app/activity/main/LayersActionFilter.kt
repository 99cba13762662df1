/*
 * Predicate that matches only Layers element actions; ShowLayersAction passes it to scrollToItem.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

object LayersActionFilter : (ElementAction) -> Boolean {
    override operator fun invoke(it: ElementAction) = it.type == ElementActionType.Layers
}
