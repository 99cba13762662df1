/*
 * Applies a chosen color as the editor background, then posts an element-updated event for the
 * background.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.base.formatColorHex
import kotlin.jvm.internal.Lambda

internal class SetBackgroundListener(private val activity: DesignEditorActivity) : Lambda<Unit>(1), (Int) -> Unit {
    override fun invoke(p1: Int) {
        // A color of 0 is sent as "none"; any other value is sent as its hex form.
        val color = formatColorHex(p1).takeIf { p1 != 0 } ?: "none"

        activity.apply {
            editorWebView?.updateElement("background", "{'color' : '$color'}")
        }

        Event("cmdEditorElementUpdated", "background").postDelayed(0L)
    }
}
