/*
 * Typeface-load callback: it hides the spinner and applies the typeface only if the holder still
 * shows the same position, so recycled rows stay unchanged.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Typeface
import android.view.View

internal class FontPickerBindLoaded(private val holder: FontPicker.ViewHolder, private val position: Int) : (Typeface?) -> Unit {
    override fun invoke(typeface: Typeface?) {
        if (holder.dataPosition == position) {
            holder.progressBar.visibility = View.INVISIBLE
            holder.labelView.typeface = typeface
        }
    }
}
