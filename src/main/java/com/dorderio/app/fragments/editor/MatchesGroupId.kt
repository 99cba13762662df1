/*
 * True for an element whose id equals the group id given at construction.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

private class MatchesGroupId(private val groupId: String) : (EditorElement) -> Boolean {
    override fun invoke(e: EditorElement) = e.id == groupId
}
