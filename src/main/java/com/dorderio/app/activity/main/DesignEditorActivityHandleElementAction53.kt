/*
 * Callback for a margin control: it stores the new margin in the shared reference and, once an
 * alignment has been chosen, reapplies that alignment to the selection with the new margin.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class DesignEditorActivityHandleElementAction53(private val margin: Ref.FloatRef, private val alignment: Ref.ObjectRef<DesignEditorActivity.Alignment>, private val editor: DesignEditorActivity, private val relativeTo: Ref.ObjectRef<DesignEditorActivity.AlignRelativeTo>) : Lambda<Unit>(2), Function2<Float, Boolean, Unit> {
    override fun invoke(arg1: Float, arg2: Boolean) {
        margin.element = arg1
        alignment.element?.let {
            editor.alignSelection(it, relativeTo.element, arg1)
        }
    }
}
