/*
 * Sums the rotation of each element it is called on into the caller's shared float holder.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Ref

private class CumulativeRotation(private val rotation: Ref.FloatRef) : (EditorElement) -> Unit {
    override fun invoke(e: EditorElement) {
        rotation.element += e.rotation
    }
}
