/*
 * Predicate matching any element whose id equals the captured group element's id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class GroupIdEquals5(private val group: EditorElement) : (EditorElement) -> Boolean {
    override fun invoke(other: EditorElement) = other.id == group.id
}
