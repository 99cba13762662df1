/*
 * Multiplies the shared opacity holder by each element's opacity, so 1.0 after opacities 0.5 and
 * 0.5 becomes 0.25.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Ref

private class MultipliedOpacity(private val opacity: Ref.FloatRef) : (EditorElement) -> Unit {
    override fun invoke(e: EditorElement) {
        opacity.element *= e.opacity
    }
}
