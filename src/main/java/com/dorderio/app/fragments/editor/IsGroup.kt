/*
 * True only for elements whose type is the group type.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType

private object IsGroup : (EditorElement) -> Boolean {
    override fun invoke(group: EditorElement) = group.type == ElementType.group
}
