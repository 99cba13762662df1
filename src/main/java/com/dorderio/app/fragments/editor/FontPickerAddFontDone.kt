/*
 * Callback for when adding a brand-kit font finishes: on success, with no family chosen yet, it
 * resets the list, and it always hides the progress overlay.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.FrameLayout
import com.dorderio.app.R
import com.dorderio.app.model.BrandKitFont

internal class FontPickerAddFontDone(private val picker: FontPicker) : (BrandKitFont?) -> Unit {
    override fun invoke(font: BrandKitFont?) {
        if (font != null) {
            if (picker.chosenFamilyName == null)
                picker.resetRecycler()
        }

        picker.view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
    }
}
