/*
 * Sets a text field's minimum width to its current width, so it cannot later shrink below it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Lambda

private object MinWidthSetter : Lambda<Unit>(1), Function1<EditTextWithOnBack, Unit> {

    override fun invoke(view: EditTextWithOnBack) {
        view.minimumWidth = view.width
    }
}
