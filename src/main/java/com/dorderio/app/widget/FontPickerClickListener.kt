package com.dorderio.app.widget

import android.view.View

/**
 * The header buttons of [GoogleFontPicker]: [button] 0 is the font language, 1 closes the sheet,
 * 2 goes back from a family's variants to all families.
 */
class FontPickerClickListener(private val picker: GoogleFontPicker, private val button: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (button) {
            0 -> picker.showFontLanguages()
            1 -> picker.dismiss()
            2 -> picker.closeVariants()
        }
    }
}
