/*
 * Routes a row tap. The missing-font row, or a locked family in company flow, goes to onItemClick.
 * Otherwise Google families open, locked families are selected by name, and the rest go to
 * clickFontFamily.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.utilities.isInCompanyFlow

internal class FontPickerViewHolderClick(private val picker: FontPicker, private val holder: FontPicker.ViewHolder) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val item = picker.fontFamilies[position]

        val isLocked = picker.isLocked(item)

        if (item == picker.missingFont || (isLocked && isInCompanyFlow())) {
            picker.onItemClick(position, holder.itemView)
        } else {
            // This is checked before isLocked, so a locked Google family still opens.
            if (item is GoogleFontFamily)
                picker.openFamily(item, true)
            else if (isLocked)
                picker.selectFamilyByName(FontFamily.fromName(item.familyName), true, true)
            else
                picker.clickFontFamily(position, item)
        }
    }
}
