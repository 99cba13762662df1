/*
 * Matches an element to the captured item by comparing their ids only.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ItemIdEquals4(private val item: EditorElement) : (EditorElement) -> Boolean {
    override fun invoke(other: EditorElement) = other.id == item.id
}
