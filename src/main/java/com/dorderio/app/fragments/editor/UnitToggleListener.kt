package com.dorderio.app.fragments.editor

import com.dorderio.app.activity.main.CustomSizeHolder
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Keeps [fragment]'s unit in step with the unit button checked in [holder]'s custom size box, so
 * the unit is saved with the width and height.
 */
class UnitToggleListener(
    private val fragment: FormatSelection,
    private val holder: CustomSizeHolder
) : MaterialButtonToggleGroup.OnButtonCheckedListener {

    override fun onButtonChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        if (isChecked) fragment.unit = holder.checkedUnit
    }
}
