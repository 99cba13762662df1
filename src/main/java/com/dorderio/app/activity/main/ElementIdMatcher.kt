/*
 * Predicate that matches an editor element whose id exactly equals the given id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class ElementIdMatcher(
    private val elementId: String
) : (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.id == this.elementId
}
